/*
 * Shows store items of one kind (courses, eBooks, packages, assessments or videos) in a paged
 * list, filling each row with title, publisher or package details, price, discount, rating and
 * thumbnail. Taps on the row, image, price button and overflow button go to detail screens or
 * purchase helpers. Each holder gets an OnBookItemListener built in onCreateViewHolder that looks
 * the item up by position at click time. Paging is driven from binding: reaching the last row
 * starts the host activity's LoadItemsTask, guarded by the static isLoadingNextPage flag, and new
 * results arrive through addBooks. The type string chooses row content and click targets, while
 * the activity's itemsType chooses the layout.
 */
package app.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.BookPurchaseHelper;
import com.galridex.reader.utility.LibraryAddHelper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Objects;

public class StoreBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Compared case-insensitively while binding and on clicks; a value other than the five handled
     * kinds makes onItemClick start nothing.
     */
    private String type;

    private Context context;
    private LayoutInflater inflater;
    /**
     * The same object as context, kept with its concrete type for skipOffset, loadTask, itemsType
     * and invalidateOptionsMenu.
     */
    private StoreEndLevelItemListActivity activity;
    private RequestManager imageLoader;

    private ArrayList<BookEntity> books;
    private Drawable packageIcon;
    private ApplicationLevel app;
    /**
     * Static, so every adapter instance shares it. This class only sets it to true when a page
     * load starts, so another load from the last row waits until it is cleared outside this
     * adapter.
     */
    public  static boolean isLoadingNextPage;

    /**
     * Parser for the discount text using the default locale, so its decimal and grouping
     * separators follow the device settings.
     */
    private NumberFormat mNumberFormat ;
    /**
     * The organisation currency code when one is set, otherwise the currency_symbol resource; it
     * prefixes the MRP and fills the buy label.
     */
    private String currencySymbol;
    /**
     * Read once at construction; a row shows ratings only when this option is on, the item allows
     * reviews and it has at least one rating.
     */
    private boolean showRatings;

    public StoreBookAdapter(StoreEndLevelItemListActivity context, ArrayList<BookEntity> entities, String type) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = context;
        this.type = type;
        imageLoader = Glide.with(context);
        books = entities;
        app = ApplicationLevel.getInstance();
        // Loaded once and reused as the left icon of package rows.
        packageIcon = this.context.getResources().getDrawable(R.drawable.ic_package_gray);

        AppSettingsStore mPrefs = AppSettingsStore.getInstance(this.context);
        showRatings = mPrefs.isOrganisationOptionEnabled("courseRatings");

        mNumberFormat = NumberFormat.getInstance();
        currencySymbol = mPrefs.getOrganisationCurrencyCode();
        if (currencySymbol.isEmpty()) {
            currencySymbol = this.context.getResources().getString(R.string.currency_symbol);
        }
    }



    private class BookViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView publisherView;
        private TextView thumbnailTitleView;
        private TextView thumbnailPublisherView;

        private TextView packageLabelView;
        private ImageView imageView;
        private Button priceButton;

        private LinearLayout userCountContainer;
        private LinearLayout ratingsContainer;
        private RatingBar ratingBar;
        private TextView ratingLabelView;

        /**
         * Set by onCreateViewHolder; every click handler forwards getAdapterPosition() to it.
         */
        public OnBookItemListener listener;
        private TextView mrpView;
        private TextView discountView;

        public BookViewHolder(View view, OnBookItemListener listener) {
            super(view);
            this.listener = listener;
            mrpView=view.findViewById(R.id.mrp_store_item);
            publisherView = (TextView) view.findViewById(R.id.store_item_publisher);
            discountView=view.findViewById(R.id.discount_store_item);
            priceButton = (Button) view.findViewById(R.id.price_store_item);
            thumbnailTitleView = (TextView) view.findViewById(R.id.thumbnail_title);
            titleView = (TextView) view.findViewById(R.id.store_item_title);
            packageLabelView = (TextView) view.findViewById(R.id.package_label);
            thumbnailPublisherView = (TextView) view.findViewById(R.id.thumbnail_publisher);
            imageView = (ImageView) view.findViewById(R.id.img_store_item);
            // findViewById returns null when the inflated layout lacks this id, so the overflow
            // listener is attached only when the button exists.
            ImageView overflowMenuButton = (ImageView) view.findViewById(R.id.store_item_overflow_menu);
            userCountContainer = (LinearLayout) view.findViewById(R.id.user_count_container);
            ratingsContainer = (LinearLayout) view.findViewById(R.id.ratings_container);
            ratingBar = (RatingBar) view.findViewById(R.id.avg_rating_bar);
            ratingLabelView = (TextView) view.findViewById(R.id.rating_label);

            // Image and row taps both open the detail screen, while the price button starts the
            // purchase or add flow.
            imageView.setOnClickListener(this::onImageClick);
            priceButton.setOnClickListener(this::onPriceClick);
            view.setOnClickListener(this::onRowClick);
            if (overflowMenuButton !=null)
                overflowMenuButton.setOnClickListener(this::onOverflowClick);
        }

        private void onImageClick(View v) {
            // getAdapterPosition gives the position at the moment of the click rather than at bind
            // time, so taps still find the right item after the list grows.
            listener.onItemClick(getAdapterPosition());
        }

        private void onPriceClick(View v) {
            listener.onBuyClick(getAdapterPosition());
        }

        private void onRowClick(View v) {
            listener.onItemClick(getAdapterPosition());
        }

        private void onOverflowClick(View v) {
            listener.onOverflowClick(getAdapterPosition(), v);
        }
    }

    @Override
    public int getItemCount() {
        return this.books.size();
    }

    /**
     * Appends instead of replacing, so each loaded page extends the list; the full refresh then
     * rebinds every row, including the new last row that triggers the next page.
     */
    public void addBooks(ArrayList<BookEntity> b) {
        if(this.books == null) {
            this.books = new ArrayList<BookEntity>();
        }
        this.books.addAll(b);
        notifyDataSetChanged();
    }

    /**
     * True only for the final index; with 24 items that is position 23.
     */
    private boolean isLastItem(int pos) {
        return this.books.size() - 1 == pos;
    }

    /**
     * Loads another page only when the list holds at least a full page past skipOffset: with
     * skipOffset 12, a list of 20 items returns early, while 24 items go on to load.
     */
    private void loadNextPage() {
        if (activity != null) {
            // 12 items are loaded per page
            if (books.size() < StoreEndLevelItemListActivity.skipOffset + 12) {
                return;
            }
            // The flag is set before the task starts so that rebinding the last row during the
            // load does not start a second one.
            isLoadingNextPage = true;
            StoreEndLevelItemListActivity mActivity = activity;
            AsyncTask loadTask = mActivity.loadTask;
            // A task already held by the activity is cancelled first; both branches then start a
            // new LoadItemsTask with true.
            if (loadTask != null) {
                loadTask.cancel(true);
                mActivity.new LoadItemsTask(true).execute("");
            } else {
                mActivity.new LoadItemsTask(true).execute("");
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BookViewHolder mHolder = (BookViewHolder) holder;

        // Binding the last row is the paging trigger, so scrolling to the end starts the next
        // load.
        if (isLastItem(position) && !isLoadingNextPage) {
            loadNextPage();
        }
        BookEntity book = this.books.get(position);
        mHolder.titleView.setText(book.getTitle());
        // For courses, package rows show the course count with the package icon and an optional
        // ribbon, and plain course rows reset the ribbon, icon and padding because holders are
        // recycled.
        if (type.equalsIgnoreCase("courses")) {
            if (book.getCourseType().equalsIgnoreCase("package")) {
                if (book.isHidePackageRibbon()) {
                    mHolder.packageLabelView.setVisibility(View.GONE);
                } else {
                    mHolder.packageLabelView.setVisibility(View.VISIBLE);
                }
                mHolder.publisherView.setText(app.getFormattedLocalizedString(R.string.course_count, "course_count", book.getCourseCountInPackage()));
                mHolder.publisherView.setCompoundDrawablesWithIntrinsicBounds(packageIcon, null, null, null);
                mHolder.publisherView.setCompoundDrawablePadding(5);
            } else {
                mHolder.packageLabelView.setVisibility(View.GONE);
                mHolder.publisherView.setText(book.getPublisher());
                mHolder.publisherView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                mHolder.publisherView.setCompoundDrawablePadding(0);
            }
        } else {
            mHolder.publisherView.setText(book.getPublisher());
            mHolder.packageLabelView.setVisibility(View.GONE);
        }

        // Stays 0 when the text cannot be parsed, which leads to the no-discount branches below.
        double discount = 0;
        try {
            Number number = mNumberFormat.parse(book.getDiscount());
            Objects.requireNonNull(number);
            discount = number.doubleValue();
        } catch(ParseException ex) {
            ex.printStackTrace();
        }

        // Two pricing layouts: with a tax-excluded price the button shows that price and no
        // percentage is shown; without one the button shows the price or the MRP, the percentage
        // appears, and the button is hidden unless a pricing plan is added.
        if (book.getPriceWithoutTax()!=null) {
            mHolder.priceButton.setVisibility(View.VISIBLE);
            // A price or MRP equal to the string "0" marks the item free, shown with an add
            // button; the check compares raw strings, so "0.00" counts as priced.
            if (!book.getPrice().equals("0") && !book.getMrp().equals("0")) {
                // With a discount the MRP is shown struck through beside the price.
                if (discount > 0) {
                    mHolder.mrpView.setText(currencySymbol + book.getMrp());
                    mHolder.mrpView.setPaintFlags(mHolder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    mHolder.discountView.setText("");
                    mHolder.priceButton.setText(app.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getPriceWithoutTax()));
                } else {
                    mHolder.mrpView.setText("");
                    mHolder.discountView.setText("");
                    mHolder.priceButton.setText(app.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getPriceWithoutTax()));
                }
            } else {
                mHolder.mrpView.setText("");
                // Strike-through is cleared explicitly because a recycled holder may still carry
                // it from a discounted row.
                mHolder.mrpView.setPaintFlags(mHolder.mrpView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                mHolder.discountView.setText("");
                mHolder.priceButton.setText(app.getLocalizedString(R.string.add, "add"));
            }
        } else {
            if (!book.getPrice().equals("0") && !book.getMrp().equals("0")) {
                if (discount > 0) {
                    mHolder.mrpView.setText(currencySymbol + book.getMrp());
                    mHolder.mrpView.setPaintFlags(mHolder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // The percentage is rounded for display: a discount of 12.5 shows "(13% off)".
                    mHolder.discountView.setText("("+ Math.round(discount) + "% off)");
                    mHolder.priceButton.setText(app.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getPrice()));
                } else {
                    mHolder.mrpView.setText("");
                    mHolder.mrpView.setPaintFlags(mHolder.mrpView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    mHolder.discountView.setText("");
                    // Without a discount the MRP is the amount shown on the button.
                    mHolder.priceButton.setText(app.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getMrp()));
                }
            } else {
                mHolder.mrpView.setText("");
                mHolder.mrpView.setPaintFlags(mHolder.mrpView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                mHolder.discountView.setText("");
                mHolder.priceButton.setText(app.getLocalizedString(R.string.free, "free"));
            }
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            if(!book.isPricingPlanAdded())
                mHolder.priceButton.setVisibility(View.INVISIBLE);
            else
                mHolder.priceButton.setVisibility(View.VISIBLE);
        }

        // The rating arrives as text: it fills the formatted label as it is and is parsed with
        // Float.parseFloat for the bar.
        if (showRatings && book.isAllowReview() && book.getTotalRatings() > 0) {
            mHolder.ratingLabelView.setText(app.getFormattedLocalizedString(R.string.rating_lable, "rating_lable", book.getRating(), book.getTotalRatings()));
            mHolder.ratingBar.setRating(Float.parseFloat(book.getRating()));
            mHolder.ratingsContainer.setVisibility(View.VISIBLE);
        } else {
            mHolder.ratingsContainer.setVisibility(View.GONE);
        }
        // Glide loads the thumbnail asynchronously into the recycled ImageView, cross-fading it in
        // and showing the course cover drawable if loading fails.
        imageLoader.load(book.getThumbnailUrl())
                .error(R.drawable.bg_course_cover)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mHolder.imageView);

        // Course rows with users reuse the thumbnail title and publisher views for user and
        // discussion counts; every other row puts the title and the question count or publisher
        // there.
        if (type.equalsIgnoreCase("courses") && book.getUserCount() > 0) {
            mHolder.thumbnailTitleView.setText(String.valueOf(book.getUserCount()));
            mHolder.thumbnailPublisherView.setText(String.valueOf(book.getDiscussionCount()));
            mHolder.userCountContainer.setVisibility(View.VISIBLE);
        } else {
            mHolder.userCountContainer.setVisibility(View.GONE);
            mHolder.thumbnailTitleView.setText(book.getTitle());
            // The question count is used only when it is present and non-empty.
            if (book.getTotalQuestionCount()!=null&&book.getTotalQuestionCount().length()>0) {
                mHolder.thumbnailPublisherView.setText(app.getFormattedLocalizedString(R.string.questionscount, "questionscount", book.getTotalQuestionCount()));
            } else {
                mHolder.thumbnailPublisherView.setText(book.getPublisher());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The layout follows the activity's itemsType rather than the adapter's type; for courses
        // a string resource holding "true" or not chooses between two layouts.
        if (activity.itemsType.equals("videos")) {
            view = inflater.inflate(R.layout.store_end_level_video_list_item, parent, false);
        } else if (activity.itemsType.equals("courses")) {
            String text = context.getString(R.string.show_ebooks_card_in_course_platform);

            if (text.equalsIgnoreCase("true")){
                view = inflater.inflate(R.layout.store_end_level_course_list_item_ebookview, parent, false);
            }else {
                view = inflater.inflate(R.layout.store_end_level_course_list_item, parent, false);
            }
        } else {
            view = inflater.inflate(R.layout.store_end_level_list_view_item, parent, false);            
        }
        // A listener is created for each holder and reads books and type when clicked, so it sees
        // pages added later through addBooks.
        BookViewHolder holder = new BookViewHolder(view, new OnBookItemListener() {
            @Override
            public void onItemClick(int position) {
                BookEntity book = books.get(position);
                Intent nextActivityIntent;
                // Each kind opens its own detail screen with the item's web URL id as the extra;
                // assessments pass the whole entity instead, so BookEntity must be a type that
                // putExtra accepts.
                if (type.equalsIgnoreCase("courses")) {
                    nextActivityIntent = new Intent(context, StoreCourseDetailActivity.class);
                    nextActivityIntent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
                } else if (type.equalsIgnoreCase("eBooks")) {
                    nextActivityIntent = new Intent(context, StoreBookDetailActivity.class);
                    nextActivityIntent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
                } else if (type.equalsIgnoreCase("packages")) {
                    nextActivityIntent = new Intent(context, StorePackageDetailActivity.class);
                    nextActivityIntent.putExtra("PACKAGE_URL", book.getWebUrlId());
                } else if (type.equalsIgnoreCase("assessments")) {
                    nextActivityIntent = new Intent(context, StoreAssessmentDetailActivity.class);
                    nextActivityIntent.putExtra("BOOK_Entity", book);
                } else if (type.equalsIgnoreCase("videos")) {
                    nextActivityIntent = new Intent(context, StoreVideoDetailActivity.class);
                    nextActivityIntent.putExtra("VIDEO_WEB_URL", book.getWebUrlId());
                } else {
                    // Unknown types start nothing.
                    return;
                }

                context.startActivity(nextActivityIntent);
            }

            @Override
            public void onBuyClick(int position) {
                BookEntity book = books.get(position);
                if (type.equalsIgnoreCase("courses")) {
                    // Course purchase path: product variants open the detail screen with a flag to
                    // show the variant message; otherwise recurring subscriptions go to billing
                    // checkout, priced single-click items go to addToLibraryOrCheckout, and the
                    // rest fall through to addBookToLibrary.
                    if (book.isProductVariant()) {
                        Intent nextActivityIntent = new Intent(context, StoreCourseDetailActivity.class);
                        nextActivityIntent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
                        nextActivityIntent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE",true);

                        context.startActivity(nextActivityIntent);
                    }else {
						if (!book.isSingleClickCheckout()) {
							// Only the first validity variant of the first product variant decides
							// whether billing is recurring, so both lists must be non-empty when
							// subscriptions are allowed.
							if (book.isAllowSubscription() && book.getProductVariants().get(0).getValidityVariants().get(0).getSubscriptionType().equals("RECURRING")) {
								BookPurchaseHelper.startBillingCheckout(context, book);
								return;
							}
						} else {
							if(!book.getPrice().equals("0") && !book.getMrp().equals("0")) {
                                LibraryAddHelper.addToLibraryOrCheckout(book, context, true);
								return;
							}
						}
						// Reached by courses without single-click checkout that are not recurring
						// subscriptions, and by free single-click courses.
						BookPurchaseHelper.addBookToLibrary(book, context, true);
                    }
                } else {
                    // Non-course items are added directly, and the options menu is then rebuilt so
                    // it can reflect the change.
                    BookPurchaseHelper.addBookToLibrary(book, context, false);
                    activity.invalidateOptionsMenu();
                }
            }

            @Override
            public void onOverflowClick(int position, View anchorView) {
                BookEntity book = books.get(position);
                // The overflow menu is anchored to the tapped view and receives the resolved
                // currency symbol.
                BookPurchaseHelper.showStoreOverflowMenu(book, context, false, anchorView, currencySymbol);
            }
        });
        return holder;
    }

    /**
     * Callback from holder to adapter; every position is the adapter position taken at click time.
     */
    public interface OnBookItemListener {
        void onItemClick(int position);
        void onBuyClick(int position);
        void onOverflowClick(int position, View anchorView);
    }

}
