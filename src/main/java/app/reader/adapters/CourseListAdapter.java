/*
 * Turns a list of course entries into RecyclerView cards showing the title, the publisher or a
 * package's course count, price and discount, ratings, learner counts and a cover image, and
 * routes taps on each card. Binding the last row may set the static loadingMore flag and call the
 * CourseListListener's setLoading; the next page is then expected to arrive through addBooks,
 * which appends it and redraws the whole list. The card's button takes one of three paths. In
 * sample mode it opens a preview table-of-contents screen. For variant products it opens the
 * course detail screen. Otherwise it hands the entry to the purchase helpers, chosen by the
 * checkout and subscription flags.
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
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.BookPurchaseHelper;
import com.galridex.reader.utility.LibraryAddHelper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class CourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final CourseListListener listener;
    private final ApplicationLevel appLevel;
    /**
     * Read once in the constructor from the "courseRatings" organisation option, so a change to
     * that option shows only in a newly built adapter.
     */
    private final boolean showRatings;
    /**
     * Prefixed directly to MRP text with no space and passed as the first argument of the
     * buy-button format string.
     */
    private final String currency;
    /**
     * Default-locale number format, so the locale decides which decimal and grouping separators
     * the discount string may use.
     */
    private final NumberFormat discountFormat;
    /**
     * When true, the button only offers a preview for sample entries, and the bind code leaves the
     * price views untouched.
     */
    private final boolean sampleMode;
    /**
     * Static, so every instance of this adapter class shares it; this class only ever sets it to
     * true, and bind skips the page check while it is set.
     */
    public static boolean loadingMore = false;
    /**
     * Loaded once and reused on the publisher line of every package row.
     */
    private final Drawable packageIcon;
    private final RequestManager imageLoader;
    /**
     * Not final because addBooks creates it when it is null; the constructor keeps the caller's
     * list reference, so appends also change that list.
     */
    private ArrayList<BookEntity> books;

    public CourseListAdapter(Context context, ArrayList<BookEntity> books, String currency, boolean sampleMode, CourseListListener listener) {
        this.context = context;
        this.books = books;
        this.listener = listener;
        this.currency = currency;
        this.sampleMode = sampleMode;
        appLevel = ApplicationLevel.getInstance();
        showRatings = AppSettingsStore.getInstance(context).isOrganisationOptionEnabled("courseRatings");
        packageIcon = context.getResources().getDrawable(R.drawable.ic_package_gray);
        imageLoader = Glide.with(context);
        discountFormat = NumberFormat.getInstance();
    }

    /**
     * True only for the final index: with 5 entries, only position 4 matches.
     */
    private boolean isLastItem(int position) {
        return (books.size() - 1 == position);
    }

    /**
     * Does not fetch anything itself; it marks a request as in progress and relies on the
     * listener's setLoading to start loading. Example: with getTotalCount() 12, a list of 20
     * returns early, while a list of 24 passes because 24 is not below 24.
     */
    private void maybeLoadMore() {
        // only ask for another page once the list holds the listener's count plus a full page of 12
        if (books.size() < listener.getTotalCount() + 12) {
            return;
        }

        // Setting the flag first means later binds of the last row skip this method until code
        // outside this class clears it.
        loadingMore = true;
        listener.setLoading(true);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the adapter can be attached before any data is set.
        if (books != null) return books.size();
        else return 0;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id; addBooks only appends, so rows already shown keep their
        // ids.
        return position;
    }

    public void addBooks(ArrayList<BookEntity> bookList) {

        // Creates the list on first use, so an adapter built with null can still receive pages.
        if (books == null) books = new ArrayList<>();
        books.addAll(bookList);
        // A full refresh, not a ranged insert, so every visible row is bound again after each
        // page.
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // This cast holds because onCreateViewHolder only ever returns a CourseViewHolder.
        CourseViewHolder gridHolder = (CourseViewHolder) holder;
        gridHolder.bind(books.get(position), position, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any value other than "true" (any case) selects the standard card; CourseViewHolder looks
        // up the same view ids in both layouts.
        if (context.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true"))
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_course_list_item_ebookview, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_course_list_item, parent, false);
        return new CourseViewHolder(view);
    }

    private class CourseViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailView;
        private final TextView titleView;
        private final Button buyButton;
        private final TextView publisherView;
        private final TextView mrpView;
        private final TextView discountView;
        private final TextView packageLabel;
        private final RatingBar ratingBar;
        private final TextView ratingLabel;
        private final LinearLayout ratingsContainer;
        private final LinearLayout userCountContainer;
        private final TextView userCountView;
        private final TextView discussionCountView;

        public CourseViewHolder(View view) {
            super(view);
            mrpView = (TextView) view.findViewById(R.id.item_mrp);
            publisherView = (TextView) view.findViewById(R.id.course_item_publisher);
            discountView = (TextView) view.findViewById(R.id.item_discount);
            buyButton = (Button) view.findViewById(R.id.buy_course_button);
            titleView = (TextView) view.findViewById(R.id.course_item_title);
            packageLabel = (TextView) view.findViewById(R.id.package_label);
            userCountView = (TextView) view.findViewById(R.id.user_count);
            discussionCountView = (TextView) view.findViewById(R.id.discussion_count);
            userCountContainer = (LinearLayout) view.findViewById(R.id.user_count_container);
            ratingsContainer = (LinearLayout) view.findViewById(R.id.ratings_container);
            thumbnailView = (ImageView) view.findViewById(R.id.course_item_thumnail);
            ratingBar = (RatingBar) view.findViewById(R.id.avg_rating_bar);
            ratingLabel = (TextView) view.findViewById(R.id.rating_label);
        }

        /**
         * The checks run in a fixed priority: sample preview, then product variant, then purchase
         * helpers. Only the first two build an intent.
         */
        private void onBuyClick(final BookEntity book, View view) {
            Intent intent = null;
            if (sampleMode && book.isSample()) {
                intent = new Intent(context, CourseTocActivity2.class);
                intent.putExtra("IS_DOWNLOADED", false);
                intent.putExtra("TITLE", book.getTitle());
                intent.putExtra("COURSE_ID", book.getBookId());
                intent.putExtra("COURSE_TYPE", book.getCourseType());
                intent.putExtra("IS_SAMPLE", true);
                // The sample sections and table-of-contents items are passed as JSON arrays,
                // together with flags marking the course as a sample that is not downloaded.
                intent.putExtra("SAMPLE_SECTIONS", book.getSampleSectionJsonArray());
                intent.putExtra("COURSE_TOC_ITEMS", book.getCourseTocItemsJsonArray());
            } else if (book.isProductVariant()) {
                intent = new Intent(context, StoreCourseDetailActivity.class);
                intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
                intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
            } else {
                if (book.isSingleClickCheckout()) {
                    // Free means the price or MRP string equals "0" exactly, so a value such as
                    // "0.00" takes the checkout path.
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
            }

            // The helper branches leave intent null, so an activity is started only for the
            // preview or variant paths.
            if (intent != null) context.startActivity(intent);
        }

        /**
         * Holders are recycled, so each branch sets visibility, text and compound drawables
         * explicitly to stop a previous row's state from showing through.
         */
        public void bind(final BookEntity book, int position, final CourseListListener listener) {
            // The page check runs only for the last row, and only while no request is marked as in
            // progress.
            if (isLastItem(position) && !loadingMore) {
                maybeLoadMore();
            }

            titleView.setText(book.getTitle());

            // Package entries (matched case-insensitively) show a course count with the package
            // icon. Other entries show the publisher and clear the icon and padding that a
            // recycled package row may have left.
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

            // Stays 0 if parsing throws ParseException, so an unparsable discount is shown as no
            // discount.
            double discount = 0.0;
            try {
                discount = discountFormat.parse(book.getDiscount()).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // In sample mode only the button is changed: it reads "preview" for sample entries and
            // is hidden for all others.
            if (sampleMode) {
                if (book.isSample()) {
                    buyButton.setText(appLevel.getLocalizedString(R.string.preview, "preview"));
                    buyButton.setVisibility(View.VISIBLE);
                } else {
                    buyButton.setVisibility(View.GONE);
                }
            } else {
                // When a pre-tax price exists, the button shows that price and no percentage is
                // shown. Otherwise the button shows the price or the MRP, with a percentage when
                // there is a discount.
                if (book.getPriceWithoutTax() != null) {
                    if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
                        mrpView.setText("");
                        mrpView.setPaintFlags(mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        discountView.setText("");
                        buyButton.setText(appLevel.getLocalizedString(R.string.add, "add"));
                    } else {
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
                        // shows "$500" struck through, the discount reads "(20% off)" via
                        // Math.round, and the button is formatted with "$" and "400".
                        if (discount > 0) {
                            mrpView.setText(currency + book.getMrp());
                            mrpView.setPaintFlags(mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            discountView.setText("(" + Math.round(discount) + "% off)");
                            buyButton.setText(appLevel.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currency, book.getPrice()));
                        } else {
                            // With no discount, the MRP is shown plain, the strike-through is
                            // cleared, and the button charges the MRP.
                            mrpView.setText(currency + book.getMrp());
                            mrpView.setPaintFlags(mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            discountView.setText("");
                            buyButton.setText(appLevel.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currency, book.getMrp()));
                        }
                    }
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

            // Glide cross-fades the cover in and shows bg_course_cover if loading fails; into() on
            // a recycled view replaces that view's earlier request.
            imageLoader.load(book.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(thumbnailView);

            // The counts row appears only when the user count is positive; the discussion count is
            // shown alongside it.
            if (book.getUserCount() > 0) {
                userCountView.setText(String.valueOf(book.getUserCount()));
                discussionCountView.setText(String.valueOf(book.getDiscussionCount()));

                userCountContainer.setVisibility(View.VISIBLE);
            } else {
                userCountContainer.setVisibility(View.GONE);
            }

            // Listeners are assigned again on every bind so that they capture this row's entry;
            // the thumbnail and the whole card both send the same click callback.
            thumbnailView.setOnClickListener((v) -> listener.onBookClick(book));

            buyButton.setOnClickListener((v) -> onBuyClick(book, v));

            itemView.setOnClickListener((v) -> listener.onBookClick(book));
        }
    }

    public interface CourseListListener {
        void onBookClick(BookEntity book);

        void setLoading(boolean loading);

        /**
         * maybeLoadMore compares this count plus 12 with the list size.
         */
        int getTotalCount();
    }
}
