/*
 * Runs the checkout screen for either one subscription item passed in the launching intent or the
 * items in the shared shopping cart. onCreate totals the prices, builds the billing form and adds
 * extra profile inputs from the organisation's field list; in cart mode it then fetches applicable
 * promo codes and credits in the background. The screen is a two-page ViewFlipper:
 * validateAndProceed checks the form and moves to the payment page, and startPayment posts the
 * profile and a pre-transaction before handing off to a gateway activity or straight to the
 * post-payment screen. Amounts are kept in shared fields: totalAmount is the pre-discount sum, and
 * totalPayable is lowered by a promo code or credits. Background tasks write these fields, then
 * update the views in onPostExecute.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.PromoCodesEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.AnalyticsLogger;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.GstinValidator;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the billing form on the first page of the ViewFlipper and the payment step on the second.
 * Back navigation returns from the second page to the first before leaving the activity.
 */
public class BillingDetailsActivity extends AppCompatActivity {
    private ProgressBar billingProgress;
    private CountryCodePicker countryCodePicker;
    private EditText phoneNumber;
    private EditText firstName;
    private EditText billingEmail;
    private EditText address;
    private EditText pinCode;
    private TextView totalAmountText;
    private TextView offerAmountText;
    private TextView totalPayableAmountText;
    private TextView promoCodeMessage;
    /**
     * Created with the pattern "#.00" in onCreate before any amount is shown, so each price gets
     * exactly two decimals, e.g. 599 becomes "599.00" and 0.5 becomes ".50".
     */
    DecimalFormat priceFormat;
    /**
     * Discount returned by the redeem endpoint. It is shown in the offer row, sent in the
     * pre-transaction and passed on to the next activity.
     */
    private Double promoDiscount = 0.0;
    /**
     * Amount the user will pay. It starts equal to totalAmount, is replaced by the server's total
     * after a promo code is redeemed, and is lowered or raised by creditsValue when credits are
     * toggled. It can drop to zero or below, which updatePayableText shows as 0.
     */
    private Double totalPayable = 0.0;
    /**
     * Sum of the item prices before any promo code or credits. It is sent as the amount to the
     * promo and credits endpoints and as totalWOPromo.
     */
    private Double totalAmount = 0.0;
    View dummyView;
    /**
     * Kept so that loadPromoCodes can cancel an earlier run before it starts a new one.
     */
    private PromoLoadTask promoTask;
    private LinearLayout totalAmountLayout;
    private LinearLayout offerAmountLayout;
    private LinearLayout promoCodeLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout addressInputLayout;
    private TextInputLayout pinCodeLayout;
    private EditText gstinName, gstinNumber, gstinAddress;
    private TextView creditsAmount, creditsLabel, creditsRemarks;
    private LinearLayout creditsContainer, innerContainer;
    private CheckBox creditsCheckBox, gstinCheckBox;
    private Spinner stateSpinner;
    private String gstState;
    private RequestManager requestManager;
    private int year, month, day;
    /**
     * When true, the phone input is limited to ten characters and validateAndProceed checks the
     * phone length.
     */
    private boolean restrictToTenDigitPhone = false;
    private ApplicationLevel applicationLevel;
    /**
     * Set once any checkout profile field other than phone gets its own view. validateAndProceed
     * reads the dynamic inputs only when this is set.
     */
    private boolean hasProfileFields = false;
    /**
     * Cleared when the phone is locked, either because it is verified or because the field is not
     * editable. While it is false, validateAndProceed does not write the phone back to the
     * profile.
     */
    private boolean phoneEditable = true;
    private String currencySymbol = "";
    private String creditsName;
    private AppSettingsStore preferences;
    private String countryCode;
    private String currencyCode;
    private String paymentGateway;
    private String supportEmailBcc;
    /**
     * Off for subscriptions; in cart mode it follows the organisation option. It controls whether
     * the coupon row is shown and whether promo data goes into the pre-transaction.
     */
    private boolean promoSupported = true;
    /**
     * Server id of the redeemed promo code. It stays empty until a redeem succeeds.
     */
    private String promoCodeId = "";
    /**
     * Code text submitted for redemption, with spaces removed. It is set from the coupon field or
     * from a list entry just before the redeem request and is read by the redeem URL, the
     * pre-transaction and analytics.
     */
    private String promoCode = "";
    private EditText couponEditText;
    private ProgressDialog progressDialog;
    private String orderId;
    private ViewFlipper viewFlipper;
    /**
     * True only after the redeem endpoint reports the code as valid. It picks the UI branch in the
     * promo task and the payment-source label.
     */
    private boolean promoApplied = false;
    private BookEntity book;
    /**
     * Set when the intent carries an ITEM extra. In that mode the book field is the only item and
     * the shared cart is not used for totals.
     */
    private boolean isSubscription = false;
    /**
     * Stored user profile parsed in onCreate. It pre-fills the inputs, is updated by
     * validateAndProceed and is written back to the settings store.
     */
    private JSONObject profileJson;
    /**
     * Holds only the values collected on this screen. PaymentInitiateTask posts it to the profile
     * endpoint before creating the pre-transaction.
     */
    private final JSONObject userData = new JSONObject();
    private RecyclerView promoRecyclerView;
    /**
     * Filled by PromoLoadTask on a background thread and read by PromoCodesAdapter once the list
     * is attached in onPostExecute.
     */
    private final ArrayList<PromoCodesEntity> promoCodes = new ArrayList<>();
    /**
     * Number of credits that can be used. It is shown in the credits label and sent as
     * creditsUsed.
     */
    private long creditsApplicableValue = 0;
    /**
     * Money value of the usable credits. It is subtracted from totalPayable when credits are
     * applied.
     */
    private double creditsValue = 0;
    /**
     * Whether credits are currently applied to totalPayable. A credits amount goes into the
     * pre-transaction only when this is true and creditsValue is positive.
     */
    private boolean creditsAppliedFlag = false;
    private String monetaryValue;
    /**
     * Maps each file field key to its stored value: either the URL already in the profile or the
     * file name returned by an upload. validateAndProceed copies these values into the profile.
     */
    private final HashMap<String, String> uploadedFiles = new HashMap<>();
    /**
     * Preview image of the file field that is waiting for a picked image. uploadFile loads the
     * uploaded result into it.
     */
    private ImageView profileImageView;
    /**
     * Set if the subscription has physical goods, or if any cart item does. It reveals the address
     * and pin code inputs and makes them, and the phone, required.
     */
    private boolean hasPhysicalGoods = false;

    /**
     * Makes sure the wishlist event is sent only once, even when the user goes back and forth
     * between the two pages.
     */
    private boolean fbTracked = false;
    /**
     * Assigned only in cart mode. applyPromoCode iterates its items, so coupon redemption depends
     * on it being set.
     */
    private ShoppingCartDialogFragment cartFragment;
    /**
     * Phone with its dialling code, e.g. "+91" plus "9876543210". validateAndProceed builds it,
     * and it is sent as userPhone and in every hand-off intent.
     */
    private String phoneNumberFull = "";

    private String phoneHint = "";
    /**
     * True while the payment page of the ViewFlipper is shown. onBackPressed uses it to step back
     * instead of leaving.
     */
    private boolean inPaymentStep = false;
    /**
     * Key of the file field whose picker was opened last. onActivityResult uploads the picked
     * image under this key.
     */
    private String pendingImageField;

    /**
     * Whether the phone row is shown and checked. It is turned on by the gateway list, by a phone
     * profile field, or by physical goods.
     */
    private boolean hasPhoneField = false;
    private boolean phoneMandatory = false;

    /**
     * One analytics Bundle per item. The list is reused for the begin_checkout and
     * add_payment_info events and passed to the next activity as ITEMS.
     */
    private final ArrayList<Bundle> itemBundles = new ArrayList<>();
    /**
     * Segment item objects built alongside itemBundles. They are sent with begin_checkout and
     * purchase_initiated.
     */
    private final JSONArray analyticsItems = new JSONArray();

    /**
     * Setup order matters: the totals are computed before the first updatePayableText, the profile
     * fields are built before the phone row's visibility is set, and the promo task starts last,
     * because it reads totalAmount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();

        // Marks the window secure when the application-level flag is on, so the system keeps this
        // screen out of screenshots and non-secure displays.
        if (applicationLevel.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_billing_details2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.checkout_confirm_detail,"checkout_confirm_detail"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // An ITEM extra switches the screen to subscription mode for that single item. Without it,
        // the shared shopping cart supplies the items.
        if (getIntent().hasExtra("ITEM")) {
            isSubscription = true;
            book= (BookEntity) getIntent().getSerializableExtra("ITEM");
        }


        preferences = AppSettingsStore.getInstance(this);
        requestManager = Glide.with(this);

        // Uses the organisation's currency setting as the display symbol and falls back to the
        // string resource when that setting is empty.
        currencySymbol = preferences.getOrganisationCurrencyCode();
        if(currencySymbol.isEmpty())
            currencySymbol = getString(R.string.currency_symbol);

        creditsName= preferences.getCreditsAlias();
        currencyCode = preferences.getOrganisationCountryCode();

        // The gateway name is read from a different stored setting depending on whether the
        // platform is a course platform.
        if(preferences.isCoursePlatform())
            paymentGateway = preferences.getPaymentGateway();
        else
            paymentGateway= preferences.getResponseString("paymentGateway");

        // Subscriptions never offer promo codes. Cart checkouts follow the organisation's
        // promoCodeSupport option.
        if (isSubscription)
            promoSupported = false;
        else
            promoSupported= preferences.isOrganisationOptionEnabled("promoCodeSupport");

        LinearLayout phoneContainer = (LinearLayout) findViewById(R.id.phone_number_container);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);
        dummyView = findViewById(R.id.dummy_view);
        billingEmail = (EditText) findViewById(R.id.billing_email);
        firstName = (EditText) findViewById(R.id.first_name);
        address = (EditText) findViewById(R.id.address);
        pinCode = (EditText) findViewById(R.id.pin_code);
        couponEditText = (EditText) findViewById(R.id.discount_coupon_editText);
        Button applyCouponButton = (Button) findViewById(R.id.apply_discount_coupon_button);
        totalAmountText = (TextView) findViewById(R.id.total_amount_text);
        offerAmountText = (TextView) findViewById(R.id.offer_amount_text);
        totalPayableAmountText = (TextView) findViewById(R.id.total_payable_amount_text);
        promoCodeMessage = (TextView) findViewById(R.id.promo_code_message);
        TextView instructionLabel = (TextView) findViewById(R.id.instruction_label);
        totalAmountLayout = (LinearLayout) findViewById(R.id.total_amount_layout);
        offerAmountLayout = (LinearLayout) findViewById(R.id.offer_amount_layout);
        promoCodeLayout = (LinearLayout) findViewById(R.id.promocode_layout);
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        LinearLayout gstinLayout = (LinearLayout) findViewById(R.id.gstin_layout);
        innerContainer = (LinearLayout) findViewById(R.id.inner_container);
        LinearLayout addressLayout = (LinearLayout) findViewById(R.id.address_container);
        creditsContainer = (LinearLayout) findViewById(R.id.credits_container);
        creditsAmount = (TextView) findViewById(R.id.credits_amount);
        creditsLabel = (TextView) findViewById(R.id.credits_label);
        creditsCheckBox = (CheckBox) findViewById(R.id.credits_checkbox);
        gstinName = (EditText) findViewById(R.id.gstin_name);
        gstinNumber = (EditText) findViewById(R.id.gstin_number);
        gstinAddress = (EditText) findViewById(R.id.gstin_address);
        creditsRemarks = (TextView) findViewById(R.id.credits_remarks);
        LinearLayout stateContainer = (LinearLayout) findViewById(R.id.states_list_container);
        stateSpinner = (Spinner) findViewById(R.id.state_spinner);
        Button paymentButton = (Button) findViewById(R.id.payment_button);
        gstinCheckBox = (CheckBox) findViewById(R.id.gstin_checkbox);
        promoRecyclerView = (RecyclerView) findViewById(R.id.promo_codes_recycler_view);
        billingProgress = (ProgressBar) findViewById(R.id.billing_progress);
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        Button nextButton = (Button) findViewById(R.id.next_button);
        emailLayout = (TextInputLayout) findViewById(R.id.input_layout_billing_email);
        nameLayout = (TextInputLayout) findViewById(R.id.input_layout_first_name);
        addressInputLayout = (TextInputLayout) findViewById(R.id.input_layout_address);
        pinCodeLayout = (TextInputLayout) findViewById(R.id.input_layout_pin_code);
        TextView offerDiscountLabel = (TextView) findViewById(R.id.offer_discount_label);
        TextView payableAmountLabel = (TextView) findViewById(R.id.payable_amount);
        TextView totalAmountLabel = (TextView) findViewById(R.id.total_amount_label);


        // Labels and hints come from applicationLevel's localized strings, with the resource id as
        // one argument and the key name as the other.
        payableAmountLabel.setText(applicationLevel.getLocalizedString(R.string.payableamount, "payableamount"));
        totalAmountLabel.setText(applicationLevel.getLocalizedString(R.string.cartamount, "cartamount"));
        paymentButton.setText(applicationLevel.getLocalizedString(R.string.checkout_proceed_payment, "checkout_proceed_payment"));
        nextButton.setText(applicationLevel.getLocalizedString(R.string.next, "next"));
        couponEditText.setHint(applicationLevel.getLocalizedString(R.string.checkout_have_code, "checkout_have_code"));
        firstName.setHint(applicationLevel.getLocalizedString(R.string.name,"name"));
        billingEmail.setHint(applicationLevel.getLocalizedString(R.string.email,"email"));
        address.setHint(applicationLevel.getLocalizedString(R.string.address,"address"));
        pinCode.setHint(applicationLevel.getLocalizedString(R.string.pincode,"pincode"));
        applyCouponButton.setText(applicationLevel.getLocalizedString(R.string.apply,"apply"));
        gstinName.setText(applicationLevel.getLocalizedString(R.string.gstin_name,"gstin_name"));
        gstinNumber.setText(applicationLevel.getLocalizedString(R.string.gstin_number,"gstin_number"));
        gstinAddress.setText(applicationLevel.getLocalizedString(R.string.gstin_address,"gstin_address"));
        offerDiscountLabel.setText(applicationLevel.getLocalizedString(R.string.offerdiscount,"offerdiscount"));

        // Each watcher re-runs its field's validator after every edit, so an error message appears
        // or clears as the user types.
        firstName.addTextChangedListener(new FieldTextWatcher(firstName));
        billingEmail.addTextChangedListener(new FieldTextWatcher(billingEmail));
        address.addTextChangedListener(new FieldTextWatcher(address));
        pinCode.addTextChangedListener(new FieldTextWatcher(pinCode));

        // The GST invoice block appears only when the organisation enables it. The checkbox then
        // shows or hides the three GST inputs.
        if (preferences.isOrganisationOptionEnabled("invoiceUserGSTSupport")) {
            gstinLayout.setVisibility(View.VISIBLE);
            gstinCheckBox.setOnClickListener(view -> toggleGstinFields(view));
        } else {
            gstinLayout.setVisibility(View.GONE);
        }

        // NumberFormat.getInstance follows the default locale, so price strings are parsed with
        // that locale's separators; in an English locale "1,299.50" gives 1299.5.
        NumberFormat decimalFormat = NumberFormat.getInstance();
        if (isSubscription) {
            hasPhysicalGoods = false;
            try {
                // The subscription total is the price, skipped for a free trial, plus the setup
                // fee when one is set. For example, price "499" with fee "100" gives 599, and a
                // free trial with fee "100" gives 100.
                if (!book.isFreeTrial()) {
                    Number price = decimalFormat.parse(book.getPrice());
                    Objects.requireNonNull(price);
                    totalPayable = price.doubleValue();
                }

                String setUp = book.getSetupFee();
                boolean hasSetUpFee = false;
                if(setUp!=null) {
                    hasSetUpFee = true;
                    Number fee = decimalFormat.parse(book.getSetupFee());
                    Objects.requireNonNull(fee);
                    totalPayable = totalPayable + fee.doubleValue();
                }

                // Fixes the pre-discount baseline that the promo and credits requests send as the
                // amount.
                totalAmount = totalPayable;

                Bundle bundle = new Bundle();
                bundle.putString("item_id", book.getBookId());
                bundle.putString("item_name", book.getTitle());
                bundle.putString("item_category", book.getCategory());
                bundle.putDouble("price", totalPayable);
                bundle.putString("currency", currencyCode);
                bundle.putInt("quantity", 1);
                if(hasSetUpFee)
                    bundle.putString("setupFee",book.getSetupFee());
                itemBundles.add(bundle);
                //segment
                JSONObject item = new JSONObject();
                item.put("courseId", book.getBookId());
                item.put("courseName", book.getTitle());
                // The item discount is computed by AppUtils from the MRP and price strings.
                item.put("discount", AppUtils.subtractNumericStrings(book.getMrp(), book.getPrice()));
                item.put("value", String.valueOf(totalPayable));
                if(hasSetUpFee)
                    item.put("setupFee",book.getSetupFee());

                // Any course type other than "package", compared ignoring case, is reported to
                // analytics as a course.
                if (book.getCourseType().equalsIgnoreCase("package"))
                    item.put("type", "package");
                else
                    item.put("type", "course");
                analyticsItems.put(item);
            } catch (ParseException e) {
                e.printStackTrace();
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Cart mode: an empty cart shows an error and finishes. finish() does not return from
            // onCreate, so the rest of the setup still runs over no items.
            cartFragment = ShoppingCartDialogFragment.getInstance();
            if (cartFragment.getItems().size() <= 0) {
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
            for (ShoppingCartOrderEntity entity : cartFragment.getItems()) {
                // Sticky flag: once any item has physical goods, later items cannot clear it.
                if(!hasPhysicalGoods)
                    hasPhysicalGoods = entity.isHasPhysicalGoods();
                // Each item's subtotal is parsed and added to the total, e.g. "200" and "300.50"
                // give 500.5. A parse failure skips that item's amount and analytics entries, and
                // the loop goes on.
                try {
                    Number price = decimalFormat.parse(entity.getSubTotal());
                    Objects.requireNonNull(price);

                    totalPayable = totalPayable + price.doubleValue();
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", entity.getItemId());
                    bundle.putString("item_name", entity.getItemName());
                    bundle.putString("item_category", entity.getCategory());
                    bundle.putDouble("price", price.doubleValue());
                    bundle.putString("currency", currencyCode);
                    bundle.putInt("quantity", 1);
                    itemBundles.add(bundle);

                    // segment
                    JSONObject item = new JSONObject();
                    item.put("courseId", entity.getItemId());
                    item.put("courseName", entity.getItemName());
                    item.put("value", entity.getSubTotal());
                    item.put("discount", AppUtils.subtractNumericStrings(entity.getMrp(), entity.getSubTotal()));
                    if (entity.getItemType().contains("package"))
                        item.put("type", "package");
                    else
                        item.put("type", "course");
                    analyticsItems.put(item);

                } catch (ParseException | JSONException e) {
                    e.printStackTrace();
                }
            }
            // The cart total becomes the pre-discount baseline, matching the subscription branch.
            totalAmount = totalPayable;
        }

        // Reports begin_checkout with every item bundle and the full pre-discount value.
        Bundle bundle = new Bundle();
        bundle.putString("currency", currencyCode);
        bundle.putParcelableArrayList("items", itemBundles);
        bundle.putDouble("value", totalPayable);
        AnalyticsLogger.logEvent(this, bundle, "begin_checkout");

        if (applicationLevel.isAnalyticsEnabled()) {
            // segment analytics
            Analytics.with(BillingDetailsActivity.this).track("begin_checkout", new Properties().putValue("items", analyticsItems).putValue("utmSource", ""));
        }

        // The coupon entry row is hidden when promo codes are not supported.
        if (promoSupported) {
            promoCodeLayout.setVisibility(View.VISIBLE);
        }
        else {
            promoCodeLayout.setVisibility(View.GONE);
        }

        // The delivery address block is shown only when physical goods are involved.
        // validateAndProceed requires address and pin code under the same condition.
        if (hasPhysicalGoods) {
            addressLayout.setVisibility(View.VISIBLE);
        } else {
            addressLayout.setVisibility(View.GONE);
        }


        // The offer and total rows stay hidden until subscription details, a redeemed promo code
        // or applied credits fill them.
        offerAmountLayout.setVisibility(View.GONE);
        totalAmountLayout.setVisibility(View.GONE);

        // The support address in the instructions comes from the stored response and falls back to
        // a fixed address when that is empty.
        supportEmailBcc = preferences.getResponseString("supportEmailBCC");
        if(supportEmailBcc.isEmpty())
            supportEmailBcc = "support@mail.example";

        // Course platforms show an instruction that includes the support address; other platforms
        // show a plain localized remark.
        instructionLabel.setText(preferences.isCoursePlatform() ?(applicationLevel.getFormattedLocalizedString(R.string.succesful_purchase_remark_courses,"succesful_purchase_remark_courses", supportEmailBcc)):(applicationLevel.getLocalizedString(R.string.succesful_purchase_remark,"succesful_purchase_remark")));
        priceFormat = new DecimalFormat("#.00");
        // Shows the initial payable amount, which is the full total at this point.
        updatePayableText();

        // The dummy view takes focus so that no input grabs focus and opens the keyboard when the
        // screen appears.
        dummyView.requestFocus();
        // The email is pre-filled from the stored account and made non-focusable, so the user
        // cannot edit it here.
        billingEmail.setText(preferences.getUserEmailWithoutAlias());
        billingEmail.setFocusable(false);


        // The ten-digit phone rule applies only when the package name resource contains the given
        // substring.
        if (getResources().getString(R.string.packageName).contains("sampleinstitute"))
            restrictToTenDigitPhone = true;

        // Pre-fills the name from the stored user's fname. A header message from the stored
        // response replaces the default header text when it is not empty.
        firstName.setText(preferences.getUserJsonString("fname"));
        TextView header = (TextView) findViewById(R.id.checkout_message);
        String headerMessage = preferences.getResponseString("msgOnCheckout");
        if (!headerMessage.isEmpty())
            header.setText(headerMessage);

        // Substring match against the listed lowercase names, so any of these gateways, in any
        // case, turns the phone field on.
        if("payumoney,payubiz,traknpay,sslcommerz".contains(this.paymentGateway.toLowerCase()))
            hasPhoneField = true;

        // Profile Fields
        try {
            // Parses the stored user profile and reads the organisation response. A JSONException
            // anywhere in this block skips the remaining field setup and the state-row setup.
            String userJsonString = preferences.getUserJson();
            profileJson = new JSONObject(userJsonString);
            JSONObject orgResponse = preferences.getOrganisationResponse();

            // For this gateway, four checkout fields (address, city, post code, country) are added
            // to the organisation field list, unless a field with key "country" already exists. In
            // that case none of the four are added.
            if (paymentGateway.equalsIgnoreCase("SslCommerz")) {
                String addressField = "{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Address\",\"key\":\"address\",\"type\":\"text\"}";
                String cityField = "{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"City\",\"key\":\"city\",\"type\":\"text\"}";
                String postCodeField = "{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Post Code\",\"key\":\"zipCode\",\"type\":\"text\"}";
                String countryField = "{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Country\",\"key\":\"country\",\"type\":\"list\"}";
                JSONObject addressObj = new JSONObject(addressField);
                JSONObject cityObj = new JSONObject(cityField);
                JSONObject postCodeObj = new JSONObject(postCodeField);
                JSONObject countryObj = new JSONObject(countryField);
                if (orgResponse.has("userProfileFields")) {
                    JSONArray jsonArrayObject = orgResponse.getJSONArray("userProfileFields");
                    boolean isCountryPresentInObject = false;
                    // Stops at the first field whose key is "country". Only an exact match counts.
                    for (int j = 0; j < jsonArrayObject.length(); j++) {
                        JSONObject obj = jsonArrayObject.getJSONObject(j);
                        Object key = obj.get("key");
                        if (key.equals("country")) {
                            isCountryPresentInObject = true;
                            break;
                        }
                    }
                    if (!isCountryPresentInObject) {
                        jsonArrayObject.put(addressObj);
                        jsonArrayObject.put(cityObj);
                        jsonArrayObject.put(postCodeObj);
                        jsonArrayObject.put(countryObj);
                    }
                } else {
                    // No field list exists, so a new one is made with just the four gateway fields
                    // and stored on the response object.
                    JSONArray jsonArrayObject = new JSONArray();
                    jsonArrayObject.put(addressObj);
                    jsonArrayObject.put(cityObj);
                    jsonArrayObject.put(postCodeObj);
                    jsonArrayObject.put(countryObj);
                    orgResponse.put("userProfileFields", jsonArrayObject);
                }
            }
            // Builds an input for each field marked isPartOfCheckout, in list order, and tags each
            // one with the field key so that validateAndProceed can find it again with
            // findViewWithTag.
            if (orgResponse.has("userProfileFields")) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                JSONArray userProfileFields = orgResponse.getJSONArray("userProfileFields");
                // Width comes from the integer resource converted to dp and height is 40dp. The 25
                // passed to setMargins is in pixels.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), AppUtils.dpToPx(this, 40));
                layoutParams.setMargins(0, 25, 0, 0);

                for (int index = 0; index < userProfileFields.length(); index++) {
                    JSONObject field = userProfileFields.getJSONObject(index);
                    if (field.optBoolean("isPartOfCheckout", false)) {
                        String key = field.getString("key");
                        boolean isEditable = field.optBoolean("isEditable", true);

                        // The phone key does not get a dynamic view. It configures the fixed phone
                        // row instead: required flag, hint from displayName, and locking when it
                        // is not editable and already has text.
                        if (key.equalsIgnoreCase("phone")) {
                            phoneMandatory = field.optBoolean("isRequired", false);
                            phoneHint = field.optString("displayName", applicationLevel.getLocalizedString(R.string.mobile,"mobile"));
                            hasPhoneField = true;
                            if (!isEditable && !phoneNumber.getText().toString().isEmpty()) {
                                phoneNumber.setEnabled(false);
                                countryCodePicker.setClickable(false);
                                phoneEditable = false;
                            }
                        } else {
                            // Every other checkout field counts as a profile field and gets a view
                            // by its type: list, radio, file, or a text input for anything else.
                            hasProfileFields = true;

                            // A list field becomes a spinner tagged with its key.
                            if (field.has("type") && field.getString("type").equalsIgnoreCase("list")) {
                                LinearLayout spinnerContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_spinner, null);
                                spinnerContainer.setLayoutParams(layoutParams);
                                Spinner listSpinner = (Spinner) spinnerContainer.findViewById(R.id.list_spinner);
                                listSpinner.setTag(key);

                                // The spinner entries are built from the display name and the
                                // listValues. validateAndProceed treats an entry equal to the
                                // display name as "nothing chosen" for required fields. A stored
                                // value is matched ignoring case to pick the selection, and only
                                // then is the editable flag applied.
                                if (field.has("listValues")) {
                                    List<String> list = AppUtils.combineStrings(field.getString("displayName"), field.getJSONArray("listValues"));
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    listSpinner.setAdapter(adapter);
                                    if (profileJson.has(key)) {
                                        listSpinner.setSelection(AppUtils.indexOfIgnoreCase(profileJson.getString(key), list));
                                        listSpinner.setEnabled(isEditable);
                                    }
                                } else {
                                    // Without listValues, the spinner shows the countries array
                                    // resource, and a stored value is matched against it ignoring
                                    // case.
                                    String[] countries = getResources().getStringArray(R.array.countries);
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countries);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    listSpinner.setAdapter(adapter);
                                    if (profileJson.has(key)) {
                                        listSpinner.setSelection(AppUtils.indexOfIgnoreCaseArray(profileJson.getString(key), getResources().getStringArray(R.array.countries)));
                                        listSpinner.setEnabled(isEditable);
                                    }
                                }
                                innerContainer.addView(spinnerContainer);
                            } else if (field.has("type") && field.getString("type").equalsIgnoreCase("radio")) {
                                // A radio field gets a labelled group tagged with its key. Each
                                // value becomes a button with a generated id, and the one matching
                                // the stored value, ignoring case, is checked.
                                LinearLayout radioContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container, null);
                                LinearLayout.LayoutParams radioLayout = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), ViewGroup.LayoutParams.WRAP_CONTENT);
                                radioLayout.setMargins(0, 25, 0, 20);
                                radioContainer.setLayoutParams(radioLayout);
                                TextView radioLabel = (TextView) radioContainer.findViewById(R.id.radio_button_label);
                                radioLabel.setText(field.getString("displayName"));
                                RadioGroup radioGroup = (RadioGroup) radioContainer.findViewById(R.id.radio_group);
                                radioGroup.setTag(key);
                                boolean isProfileField = profileJson.has(key);
                                JSONArray values = field.getJSONArray("listValues");
                                for (int k = 0; k < values.length(); k++) {
                                    RadioButton rb = new RadioButton(this);
                                    rb.setId(View.generateViewId());
                                    rb.setText(values.getString(k));
                                    if (isProfileField && values.getString(k).equalsIgnoreCase(profileJson.getString(key)))
                                        rb.setChecked(true);
                                    radioGroup.addView(rb);
                                }
                                // The editable flag is applied to the group only when the profile
                                // already holds a value for the key.
                                if (isProfileField)
                                    radioGroup.setEnabled(isEditable);

                                innerContainer.addView(radioContainer);
                            } else if (field.has("type") && field.getString("type").equalsIgnoreCase("file")) {
                                // A file field that already has a stored value and is not editable
                                // gets no view. findViewWithTag then returns null in
                                // validateAndProceed, so the field is neither collected nor
                                // reported missing.
                                boolean hasExistingFile = profileJson.has(key);
                                if (hasExistingFile && !isEditable) continue;
                                LinearLayout uploadContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_file_upload_container, null);
                                LinearLayout.LayoutParams uploadLayout = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), ViewGroup.LayoutParams.WRAP_CONTENT);
                                uploadLayout.setMargins(0, 25, 0, 20);
                                uploadContainer.setLayoutParams(uploadLayout);
                                ImageView previewImage = (ImageView) uploadContainer.findViewById(R.id.img_file);
                                EditText fileNameField = (EditText) uploadContainer.findViewById(R.id.upload_button_label);
                                Button uploadButton = (Button) uploadContainer.findViewById(R.id.dynamic_upload_button);
                                fileNameField.setHint(field.getString("displayName"));
                                fileNameField.setTag(key);

                                // An existing file's URL is recorded in uploadedFiles so that
                                // validateAndProceed keeps it without a new upload. Its preview
                                // URL adds the session query parameters, joined with "&" when the
                                // stored URL already contains "?v=" and with "?" otherwise.
                                if (hasExistingFile) {
                                    String existingUrl = profileJson.getString(key);
                                    uploadedFiles.put(key, existingUrl);
                                    String imageUrl;
                                    if (existingUrl.contains("?v=")) {
                                        imageUrl = existingUrl + "&authToken=" + applicationLevel.getSessionAuthToken() + "&userId=" + applicationLevel.getUserId() + "&orgId=" + applicationLevel.getOrganisationId() + "&mobile=mobile";
                                    } else {
                                        imageUrl = existingUrl + "?authToken=" + applicationLevel.getSessionAuthToken() + "&userId=" + applicationLevel.getUserId() + "&orgId=" + applicationLevel.getOrganisationId() + "&mobile=mobile";
                                    }
                                    String fullUrl = "https://files.example/readerapi/profile/images/" + imageUrl;
                                    requestManager.load(fullUrl)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .override(Target.SIZE_ORIGINAL)
                                            .into(previewImage);
                                    previewImage.setVisibility(View.VISIBLE);
                                } else {
                                    previewImage.setVisibility(View.GONE);
                                }

                                // Each upload button opens the image picker for its own key and
                                // preview image.
                                uploadButton.setOnClickListener(uploadView -> pickImageForField(key, previewImage, uploadView));
                                innerContainer.addView(uploadContainer);
                            } else {
                                // The default branch is a text input: "number" fields get numeric
                                // input and all other types get text input.
                                EditText field2 = (EditText) inflater.inflate(R.layout.dynamic_edit_text, null);
                                field2.setLayoutParams(layoutParams);
                                field2.setTag(key);
                                if (field.getString("type").equalsIgnoreCase("number"))
                                    field2.setInputType(InputType.TYPE_CLASS_NUMBER);
                                else
                                    field2.setInputType(InputType.TYPE_CLASS_TEXT);

                                // A non-empty stored value fills the input; otherwise the display
                                // name is shown as the hint.
                                if (profileJson.has(key) && !profileJson.getString(key).isEmpty())
                                    field2.setText(profileJson.getString(key));
                                else
                                    field2.setHint(field.getString("displayName"));

                                // Date fields cannot be typed into. A tap opens showDatePicker,
                                // which writes the chosen date.
                                if (field.getString("type").equalsIgnoreCase("date")) {
                                    field2.setFocusable(false);
                                    field2.setOnClickListener(dateView -> showDatePicker(field2, dateView));
                                }

                                // An input is locked only when it already has a value and the
                                // field is not editable, so empty fields stay fillable.
                                if (!field2.getText().toString().isEmpty())
                                    field2.setEnabled(isEditable);

                                innerContainer.addView(field2);

                            }
                        }
                    }
                }
            }
            // For the INR currency code, the state row is shown and pre-selected from the stored
            // gstState. validateAndProceed then requires a state.
            if(currencyCode.equals("INR")) {
                stateContainer.setVisibility(View.VISIBLE);
                if(profileJson.has("gstState"))
                    stateSpinner.setSelection(findStateIndex(profileJson.getString("gstState")));
            }
            else
                stateContainer.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Physical goods make the phone required, even when no phone profile field asked for it.
        if(hasPhysicalGoods && !phoneMandatory){
            phoneMandatory = true;
            phoneHint = applicationLevel.getLocalizedString(R.string.mobile, "mobile");
            hasPhoneField = true;
        }

        countryCodePicker.s(phoneNumber);
        // Sets the picker's default country from AppUtils.getPhoneCountryCode.
        countryCodePicker.setDefaultCountryUsingNameCodeAndApply(AppUtils.getPhoneCountryCode(this));

        // The stored phone is shown without the default dialling code, e.g. "+919876543210" with
        // "+91" becomes "9876543210". With no stored phone, the hint is shown instead.
        String phone = preferences.getUserJsonString("phone");
        String defaultCountryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
        if (!phone.isEmpty()) {
            phoneNumberFull = phone.startsWith(defaultCountryCode) ? phone.replace(defaultCountryCode, "") : phone;
            phoneNumber.setText(phoneNumberFull);
        } else {
            phoneNumber.setHint(phoneHint);
        }

        // The ten-character limit is applied after pre-filling, as an input filter on later edits.
        if (restrictToTenDigitPhone)
            limitPhoneLength();

        // A verified phone is locked, and phoneEditable is cleared so that validateAndProceed does
        // not overwrite it.
        if (preferences.getUserJsonBoolean("phoneVerified")) {
            phoneNumber.setEnabled(false);
            countryCodePicker.setClickable(false);
            phoneEditable = false;
        }

        // The phone row shows only when the gateway list, a phone profile field or physical goods
        // asked for it.
        phoneContainer.setVisibility(hasPhoneField ? View.VISIBLE : View.GONE);

        // countryCode stays null unless a default country is selected; the requests then leave
        // countryCode out.
        if (preferences.isDefaultCountryCodeSelected())
            countryCode = preferences.getCountryCode();

        // Subscription summary: the total row shows the per-subscription price and the offer row
        // shows a positive setup fee. For a free trial, the credits row shows the trial days with
        // its checkbox hidden.
        if (isSubscription) {
            creditsAppliedFlag = false;
            totalAmountLabel.setText(applicationLevel.getLocalizedString(R.string.each_subscription, "each_subscription"));
            try {
                Number price = decimalFormat.parse(book.getPrice());
                Objects.requireNonNull(price);
                totalAmountText.setText(currencySymbol + priceFormat.format(price.doubleValue()));
                // A missing setup fee counts as 0, so the offer row stays hidden.
                Number fee = book.getSetupFee() != null ? decimalFormat.parse(book.getSetupFee()) : Integer.valueOf(0);
                Objects.requireNonNull(fee);
                double setupFee = fee.doubleValue();

                if (setupFee>0) {
                    offerDiscountLabel.setText(applicationLevel.getLocalizedString(R.string.set_up_fee_label, "set_up_fee_label"));
                    offerAmountText.setText(currencySymbol + priceFormat.format(setupFee));
                    offerAmountLayout.setVisibility(View.VISIBLE);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(book.isFreeTrial()){
                creditsLabel.setText(applicationLevel.getLocalizedString(R.string.trial_days,"trial_days"));
                creditsAmount.setText(String.valueOf(book.getTrialDays()));
                creditsCheckBox.setVisibility(View.GONE);
                creditsContainer.setVisibility(View.VISIBLE);
            }
            totalAmountLayout.setVisibility(View.VISIBLE);
        } else {
            // Only cart checkouts fetch promo codes and credits. That task may apply credits to
            // totalPayable when it finishes.
            loadPromoCodes();
        }

        // The click handlers are attached last, after all state they read has been set up.
        creditsCheckBox.setOnClickListener(view -> toggleCredits(view));
        applyCouponButton.setOnClickListener(view -> applyCoupon(view));
        nextButton.setOnClickListener(view -> validateAndProceed(view));
        paymentButton.setOnClickListener(view -> startPayment(view));
    }

    /**
     * Looks up a state by name, ignoring case, in the state_list array. It returns 0, the first
     * entry, when nothing matches.
     */
    private int findStateIndex(String stateName) {
        String[] states = getResources().getStringArray(R.array.state_list);
        for (int i = 0; i < states.length; i++) {
            if (states[i].equalsIgnoreCase(stateName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Checks only the length: exactly six characters passes. It sets or clears the error on the
     * pin code input and focuses the field on failure.
     */
    private boolean validatePinCode() {
        if (pinCode.getText().toString().length()!=6) {
            pinCodeLayout.setError(applicationLevel.getLocalizedString(R.string.valid_pin_code_alert,"valid_pin_code_alert"));
            focusView(pinCode);
            return false;
        } else {
            pinCodeLayout.setError(null);
            pinCodeLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Shows or hides the three GST inputs together, following the checkbox state.
     */
    private void toggleGstinFields(View view) {
        boolean isChecked = ((CheckBox) view).isChecked();
        int visibility = isChecked ? View.VISIBLE : View.GONE;
        gstinName.setVisibility(visibility);
        gstinNumber.setVisibility(visibility);
        gstinAddress.setVisibility(visibility);
    }

    /**
     * Forwards to openImagePicker; the anchor view is not used.
     */
    private void pickImageForField(String fieldKey, ImageView targetImage, View anchorView) {
        openImagePicker(fieldKey, targetImage);
    }

    /**
     * Opens a date picker set to today and writes the choice as yyyy-MM-dd. The picker's month is
     * zero-based, so index 2 with day 5 becomes "-03-05".
     */
    private void showDatePicker(EditText field, View view) {
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (datePicker, selectedYear, selectedMonth, selectedDay) -> {
            int displayMonth = selectedMonth + 1;
            String monthStr = (displayMonth < 10) ? "0" + displayMonth : "" + displayMonth;
            String dayStr = (selectedDay < 10) ? "0" + selectedDay : "" + selectedDay;
            field.setText(selectedYear + "-" + monthStr + "-" + dayStr);
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Applies or removes the credits' money value, e.g. 500 with 50 in credits gives 450 when
     * checked and 500 again when unchecked. It then refreshes the payable text.
     */
    private void toggleCredits(View view) {
        boolean isChecked = ((CheckBox) view).isChecked();
        if (isChecked)
            totalPayable -= creditsValue;
        else
            totalPayable += creditsValue;
        creditsAppliedFlag = isChecked;
        updatePayableText();
    }

    /**
     * Removes spaces from the typed code ("AB 12" becomes "AB12"). It rejects an empty code or a
     * missing network with a toast; otherwise it hides the keyboard and starts the redeem request.
     */
    private void applyCoupon(View view) {
        promoCode = couponEditText.getText().toString().replaceAll(" ", "");
        if (promoCode.length() > 0) {
            if (AppUtils.isNetworkConnected(BillingDetailsActivity.this)) {
                View focusView = this.getCurrentFocus();
                if (focusView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
                applyPromoCode();
            } else {
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.nointernet,"nointernet"), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.enter_coupon_code, "enter_coupon_code"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, leaving the user on the
     * form. Only when all pass does it save the profile and move to the payment page.
     */
    private void validateAndProceed(View view) {
        // A missing gateway blocks checkout outright.
        if (this.paymentGateway == null || this.paymentGateway.isEmpty()) {
            AppUtils.showAlertDialog(this, applicationLevel.getLocalizedString(R.string.error,"error"), applicationLevel.getLocalizedString(R.string.pgmissing,"pgmissing"));
            return;
        }

        // Subscriptions may continue only with the two gateways named in this check; any other
        // gateway shows an alert that includes the support address.
        if (isSubscription && !(this.paymentGateway.equalsIgnoreCase("razorpay") || this.paymentGateway.equalsIgnoreCase("stripe"))) {
            AppUtils.showAlertDialog(this, applicationLevel.getLocalizedString(R.string.error,"error"), applicationLevel.getFormattedLocalizedString(R.string.recurring_pg_missing, "recurring_pg_missing", supportEmailBcc));
            return;
        }
        if (firstName.getText().toString().isEmpty()) {
            focusView(firstName);
            return;
        }
        // For this gateway, the trimmed name must contain a space, so a first name alone is
        // rejected.
        if (this.paymentGateway.equalsIgnoreCase("fedapay") && !firstName.getText().toString().trim().contains(" ")) {
            nameLayout.setError(applicationLevel.getLocalizedString(R.string.feda_pay_name_alert, "feda_pay_name_alert"));
            focusView(firstName);
            return;
        }
        if (!AppUtils.isValidEmail(billingEmail.getText().toString())) {
            emailLayout.setError(applicationLevel.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            focusView(billingEmail);
            return;
        }
        if (hasPhysicalGoods && address.getText().toString().isEmpty()) {
            focusView(address);
            return;
        }
        if (hasPhysicalGoods && pinCode.getText().toString().isEmpty()) {
            focusView(pinCode);
            return;
        }

        // Phone checks. With the ten-digit rule, an input starting with "+91" must be 13
        // characters long and any other input exactly 10. Required phones must not be empty.
        if (hasPhoneField) {
            String phone = phoneNumber.getText().toString();
            if (restrictToTenDigitPhone && ((phone.startsWith("+91") && phone.length() != 13) || (!phone.startsWith("+91") && phone.length() != 10))) {
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.valid_10_digit_phone_number_alert,"valid_10_digit_phone_number_alert"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (phoneMandatory && phone.isEmpty()) {
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.valid_phone_number_alert,"valid_phone_number_alert"), Toast.LENGTH_SHORT).show();
                return;
            }

            // Joins the selected dialling code with the typed number. PaymentInitiateTask sends
            // the result as userPhone.
            phoneNumberFull = countryCodePicker.getSelectedCountryCodeWithPlus() + phone;
        }

        try {
            // The phone is written only when it may be edited and is not empty, so a locked or
            // verified phone is never replaced.
            if (hasPhoneField && phoneEditable && !phoneNumberFull.isEmpty()) {
                profileJson.put("phone", phoneNumberFull);
                userData.put("phone", phoneNumberFull);
            }

            profileJson.put("fname", firstName.getText().toString());
            userData.put("fname", firstName.getText().toString());

            // Address and pin code are saved under delivery keys only for orders with physical
            // goods.
            if (hasPhysicalGoods) {
                profileJson.put("deliveryAddress", address.getText().toString());
                userData.put("deliveryAddress", address.getText().toString());

                profileJson.put("deliveryPinCode", pinCode.getText().toString());
                userData.put("deliveryPinCode", pinCode.getText().toString());
            }

            // Re-reads the field list from the store and collects each checkout field except phone
            // by the type of its tagged view. Names of required fields left empty are joined as ",
            // A, B"; dropping the first character leaves " A, B" for the alert.
            if (hasProfileFields) {
                JSONArray profileFields = preferences.getOrganisationResponse().getJSONArray("userProfileFields");
                String missingFields = "";
                for (int i = 0; i < profileFields.length(); i++) {
                    JSONObject field = profileFields.getJSONObject(i);
                    String key = field.getString("key");
                    boolean isMandatory = field.optBoolean("isRequired", false);
                    if (!field.optBoolean("isPartOfCheckout", false)) continue;
                    if (key.equalsIgnoreCase("phone")) continue;

                    View fieldView = innerContainer.findViewWithTag(key);

                    // The file name input has text or the key has a recorded value, so the value
                    // stored for the key in uploadedFiles is saved.
                    if (fieldView instanceof EditText && field.has("type") && field.getString("type").equalsIgnoreCase("file")) {
                        EditText fileField = (EditText) fieldView;
                        if (fileField.getText().length() > 0 || uploadedFiles.containsKey(key)) {
                            profileJson.put(key, uploadedFiles.get(key));
                            userData.put(key, uploadedFiles.get(key));
                        } else if (isMandatory) {
                            missingFields = missingFields + ", " + field.getString("displayName");
                        }

                    } else if (fieldView instanceof EditText) {
                        EditText field2 = (EditText) fieldView;
                        if (field2.getText().length() > 0) {
                            profileJson.put(key, field2.getText());
                            userData.put(key, field2.getText());

                        } else if (isMandatory) {
                            missingFields = missingFields + ", " + field.getString("displayName");
                        }

                    } else if (fieldView instanceof Spinner) {
                        Spinner selectedValue = (Spinner) fieldView;
                        if (!isMandatory || !selectedValue.getSelectedItem().toString().equalsIgnoreCase(field.getString("displayName"))) {
                            profileJson.put(key, selectedValue.getSelectedItem().toString());
                            userData.put(key, selectedValue.getSelectedItem().toString());
                        } else {
                            missingFields = missingFields + ", " + field.getString("displayName");
                        }

                    } else if (fieldView instanceof RadioGroup) {
                        RadioGroup radioGroup = (RadioGroup) fieldView;
                        RadioButton selectedValue = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                        if (selectedValue != null) {
                            profileJson.put(key, selectedValue.getText().toString());
                            userData.put(key, selectedValue.getText().toString());
                        } else if (isMandatory) {
                            missingFields = missingFields + ", " + field.getString("displayName");
                        }
                    }

                }
                if (missingFields.length() != 0) {
                    String fieldNames = missingFields.substring(1);
                    String errorMessage = applicationLevel.getFormattedLocalizedString(R.string.please_enter_post_parameter, "please_enter_post_parameter", fieldNames);
                    AppUtils.showAlertDialog(this, applicationLevel.getLocalizedString(R.string.error,"error"), errorMessage);
                    return;
                }
            }
            // For INR, the placeholder state "*Select State" is rejected. Any real state is saved
            // as gstState and later sent as placeOfSupply.
            if (currencyCode.equals("INR")) {
                String selectedState = stateSpinner.getSelectedItem().toString();
                if (selectedState.equalsIgnoreCase("*Select State")) {
                    AppUtils.showAlertDialog(this, applicationLevel.getLocalizedString(R.string.error,"error"), applicationLevel.getLocalizedString(R.string.valid_state_alert,"valid_state_alert"));
                    return;
                } else {
                    gstState = selectedState;
                    profileJson.put("gstState", gstState);
                    userData.put("gstState", gstState);
                }
            }
            // The updated profile is stored even when the GST checks below then stop the flow.
            preferences.setUserJson(profileJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With GST invoicing enabled and the checkbox on, the number, company name and address
        // must all be filled in, and the number must then pass GstinValidator.
        if (preferences.isOrganisationOptionEnabled("invoiceUserGSTSupport") && gstinCheckBox.isChecked()) {
            if (gstinNumber.getText().toString().isEmpty()) {
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.valid_gstin_alert,"valid_gstin_alert"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (gstinName.getText().toString().isEmpty()) {
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.valid_company_name_alert,"valid_company_name_alert"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (gstinAddress.getText().toString().isEmpty()) {
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.valid_company_address_alert,"valid_company_address_alert"), Toast.LENGTH_SHORT).show();
                return;
            } else if (!GstinValidator.isValidGstin(gstinNumber.getText().toString())) {
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.valid_gstin_alert,"valid_gstin_alert"), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Moves to the payment page with a slide animation and sets the payment title.
        // onBackPressed reverses this step.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.makepayment,"makepayment"));
        inPaymentStep = true;
        viewFlipper.setInAnimation(this, R.anim.slide_in_right);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
        viewFlipper.showNext();
        // The wishlist event is sent only on the first successful pass.
        if (!fbTracked) {
            fbTracked = true;
            sendWishlistEvent();
        }
    }

    /**
     * Each tap creates a fresh order id. If a required phone was not built during validation, it
     * is built here from the picker code and the input. The background task then starts.
     */
    private void startPayment(View view) {
        orderId = AppUtils.generateUniqueId();
        if (phoneMandatory && hasPhoneField) {
            if (phoneNumberFull == null || phoneNumberFull.isEmpty())
                phoneNumberFull = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneNumber.getText();
        }
        new PaymentInitiateTask().execute();
    }

    /**
     * Rejects a blank trimmed email, showing the error on its input. Called from the email
     * watcher.
     */
    private boolean validateEmail() {
        boolean isValid = true;
        String emailId = billingEmail.getText().toString().trim();
        if (emailId.isEmpty()) {
            emailLayout.setError(applicationLevel.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            focusView(billingEmail);
            isValid = false;
        } else {
            emailLayout.setError(null);
            emailLayout.setErrorEnabled(false);
        }
        return isValid;
    }

    /**
     * Rejects a blank trimmed name and clears the error once text is present.
     */
    private boolean validateName() {
        boolean isValid = true;
        String name = firstName.getText().toString().trim();
        if (name.isEmpty()) {
            nameLayout.setError(applicationLevel.getLocalizedString(R.string.valid_name_alert, "valid_name_alert"));
            focusView(firstName);
            isValid = false;
        } else {
            nameLayout.setError(null);
            nameLayout.setErrorEnabled(false);
        }
        return isValid;
    }

    /**
     * Rejects a blank trimmed address and clears the error once text is present.
     */
    private boolean validateAddress() {
        boolean isValid = true;
        String addr = address.getText().toString().trim();
        if (addr.isEmpty()) {
            addressInputLayout.setError(applicationLevel.getLocalizedString(R.string.valid_address_alert, "valid_address_alert"));
            focusView(address);
            isValid = false;
        } else {
            addressInputLayout.setError(null);
            addressInputLayout.setErrorEnabled(false);
        }
        return isValid;
    }

    /**
     * Shows a toast for an empty phone; there is no input error to clear.
     */
    private boolean validatePhone() {
        boolean isValid = true;
        String phone = phoneNumber.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.valid_phone_number_alert,"valid_phone_number_alert"), Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        return isValid;
    }

    /**
     * The keyboard is forced visible only when the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Revalidates one field after every edit, picking the validator by the watched view's id. Only
     * fields given a watcher in onCreate reach the switch.
     */
    private class FieldTextWatcher implements TextWatcher {
        private final View watchedView;

        private FieldTextWatcher(View view) {
            watchedView = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            switch (watchedView.getId()) {
                case R.id.first_name:
                    validateName();
                    break;
                case R.id.billing_email:
                    validateEmail();
                    break;
                case R.id.address:
                    validateAddress();
                    break;
                case R.id.pin_code:
                    validatePinCode();
                    break;
                case R.id.phone_number:
                    validatePhone();
                    break;
                default:
                    break;
            }
        }
    }

    // Utility method for image selection
    private void openImagePicker(String fieldKey, ImageView targetImage) {
        // Records which field and preview image the result belongs to before anything else, since
        // onActivityResult and uploadFile read them later.
        pendingImageField = fieldKey;
        profileImageView = targetImage;
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // When storage access is missing, only the request is made and the picker is not opened
            // on this tap. It opens on a later tap once it is held.
            if (!AppUtils.hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, 1);
                return;
            }
        }
        // Opens a chooser for picking an image with request code 0. onActivityResult does not
        // check the code.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, applicationLevel.getLocalizedString(R.string.select_image, "select_image")), 0);
    }

    /**
     * Handles any successful result: it finds the file path through the MediaStore DATA column,
     * decodes a reduced bitmap, re-encodes it and uploads it under the pending field. No decoded
     * bitmap means an unsupported-file toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Bitmap profilePic = null;
            String fileName = "";
            if (data.getData() != null) {
                Uri returnUri = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                // The cursor is closed in finally, even when reading the column fails.
                Cursor cursor = getContentResolver().query(returnUri, projection, null, null, null);
                if (cursor != null) {
                    String filePath = null;
                    try {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (columnIndex >= 0 && cursor.moveToFirst())
                            filePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                    if (filePath != null && filePath.length() > 0) {
                        fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        // The first decode reads only the image size. The sample factor aims at
                        // 120 by 120 and is capped at 8, so a factor of 16 becomes 8 and a
                        // 4000-pixel side decodes to about 500.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);
                        int scaleFactor = AppUtils.calculateInSampleSize(options, 120, 120);
                        if (scaleFactor > 8) scaleFactor = 8;
                        options.inSampleSize = scaleFactor;
                        options.inJustDecodeBounds = false;
                        profilePic = BitmapFactory.decodeFile(filePath, options);
                    }
                }
                String mimeType = "image/jpeg";
                if (profilePic != null && !fileName.isEmpty() && pendingImageField != null && pendingImageField.length() > 0) {
                    // The bitmap is re-encoded as JPEG at quality 100, so it is sent as a .jpg
                    // with the JPEG MIME type.
                    byte[] bytes = AppUtils.bitmapToJpegBytes(profilePic, 100);
                    // Swaps the last extension for ".jpg", e.g. "scan.png" becomes "scan.jpg" and
                    // "photo" becomes "photo.jpg".
                    uploadFile(pendingImageField, fileName.replaceFirst("\\.[^.]*$", "") + ".jpg", mimeType, bytes);
                }
            }
            if (profilePic == null)
                Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.unsupported_file_alert,"unsupported_file_alert"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the bytes to the field's uploadField endpoint on a background thread. On a 200
     * reply, it stores the returned file name for the field, writes the local file name into the
     * field's input and loads the preview.
     */
    public void uploadFile(final String fieldName,
                           final String fileName,
                           final String mimeType,
                           final byte[] fileBytes) {
        new AsyncTask<Void, Void, String>() {
            String uploadedFileName;

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    Map<String, String> params = new HashMap<>();
                    String endpoint = "/users/" + fieldName + "/uploadField";
                    ApiResponse response = ApiClient.uploadFile(endpoint, params, fileBytes, fileName, mimeType);
                    // Any status other than 200, or any exception, including a reply without
                    // fileName, counts as failure.
                    if (response.getStatusCode() == 200) {
                        JSONObject json = new JSONObject(response.getBody());
                        uploadedFileName = json.getString("fileName");
                        return "true";
                    } else {
                        return "false";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The progress dialog is shared with the other tasks, so it is dismissed and
                // nulled here; the next task then builds a dialog with its own message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!result.equalsIgnoreCase("true")) {
                    Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    // Recording the returned name lets validateAndProceed save it for the field.
                    uploadedFiles.put(fieldName, uploadedFileName);
                    EditText fileLabelField = (EditText) innerContainer.findViewWithTag(fieldName);
                    fileLabelField.setText(fileName);
                    if (profileImageView == null) return;
                    String imageUrl;
                    // Same URL building as the existing-file preview in onCreate: "&" when the
                    // name already has "?v=", "?" otherwise.
                    if (uploadedFileName.contains("?v=")) {
                        imageUrl = uploadedFileName + "&authToken=" + applicationLevel.getSessionAuthToken() + "&userId=" + applicationLevel.getUserId() + "&orgId=" + applicationLevel.getOrganisationId() + "&mobile=mobile";
                    } else {
                        imageUrl = uploadedFileName + "?authToken=" + applicationLevel.getSessionAuthToken() + "&userId=" + applicationLevel.getUserId() + "&orgId=" + applicationLevel.getOrganisationId() + "&mobile=mobile";
                    }

                    String baseUrl = "https://files.example/readerapi/profile/images/";
                    String fullUrl = baseUrl + imageUrl;

                    requestManager.load(fullUrl)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .override(Target.SIZE_ORIGINAL)
                            .into(profileImageView);

                    profileImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A dialog is created only when none exists and is shown only if it is not already
                // showing.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.updating, "updating"));
                }
                if (!progressDialog.isShowing()) progressDialog.show();
            }
        }.execute(null, null, null);
    }

    /**
     * Values at or below zero display as "0" without decimals; e.g. -20 shows as the symbol
     * followed by "0".
     */
    private void updatePayableText(){
        totalPayableAmountText.setText(currencySymbol + (totalPayable > 0 ? priceFormat.format(totalPayable) : "0"));
    }

    /**
     * Returns true without adding items, so the toolbar shows no menu entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's home button behaves exactly like the back button.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On the payment page, back slides to the form page and restores its title. Otherwise, when
     * this is the top activity, the home screen is started at the landing tab before this screen
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if(inPaymentStep){
            inPaymentStep = false;
            if(getSupportActionBar()!=null)
                getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.checkout_confirm_detail,"checkout_confirm_detail"));
            viewFlipper
                    .setInAnimation(this, android.R.anim.slide_in_left);
            viewFlipper
                    .setOutAnimation(this, android.R.anim.slide_out_right);
            viewFlipper.showPrevious();
            return;
        }

        if (AppUtils.isTopActivity(this)) {
            Intent intent = new Intent(this,HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB",AppUtils.getLandingTabName(this));
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed when the activity pauses but the reference is kept; onDestroy
        // clears it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onDestroy() {
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Cancels any earlier promo task and runs a new one on the thread pool executor.
     */
    private void loadPromoCodes() {
        if (promoTask != null) {
            promoTask.cancel(true);
        }
        promoTask = new PromoLoadTask();
        promoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Redeems promoCode against the cart contents. Package items are expanded with their books and
     * assessments. On success it stores the server total and discount, and fetches credits for the
     * new total when it is positive.
     */
    private void applyPromoCode() {
        AsyncTask<Void, Void, String> applyPromoTask = new AsyncTask<Void, Void, String>() {

            String message = "";

            @Override
            protected String doInBackground(Void... params) {
                Map<String, String> postParams = new HashMap<>();
                JSONArray items = new JSONArray();
                try {
                    ApiResponse response;
                    // Only items of type "packages", compared exactly, are expanded. Any failed
                    // fetch returns "false", which onPostExecute shows in a toast.
                    for (ShoppingCartOrderEntity entity : cartFragment.getItems()) {
                        if (entity.getItemType().equals("packages")) {
                            response = ApiClient.sendGet("/packages/" + entity.getItemId() + "/books", postParams);
                            if (response.getStatusCode() == 200 && !response.getBody().toString().equals("Session time out") && !response.getBody().toString().equals("Auth token do not match")) {
                                JSONObject jsonObject = new JSONObject(response.getBody());
                                JSONArray books = jsonObject.getJSONArray("data");

                                JSONObject item = new JSONObject(entity.getItemJsonObject());
                                item.put("books", books);
                                response = ApiClient.sendGet("/packages/" + entity.getItemId() + "/assessments", postParams);
                                if (response.getStatusCode() == 200) {
                                    jsonObject = new JSONObject(response.getBody());
                                    JSONArray assessments = jsonObject.getJSONArray("data");
                                    item.put("assessments", assessments);
                                    items.put(item);
                                } else {
                                    message = "false";
                                    return message;
                                }
                            } else {
                                message = "false";
                                return message;
                            }
                        } else {
                            items.put(new JSONObject(entity.getItemJsonObject()));
                        }
                    }
                    // Sends the pre-discount totalAmount, so redeeming again is priced from the
                    // full amount rather than an already discounted one.
                    postParams.put("itemsData", items.toString());
                    postParams.put("amount", totalAmount.toString());
                    postParams.put("currencyCode", currencyCode);
                    response = ApiClient.postRequest("promocodes/" + promoCode + "/redeem", postParams);
                    JSONObject jsonObject = new JSONObject(response.getBody());

                    // A 200 reply with valid false returns the server's error text, or a generic
                    // message if there is none. Exceptions are caught and return whatever message
                    // had been set.
                    if (response.getStatusCode() == 200) {
                        boolean status = jsonObject.optBoolean("valid", false);
                        if (status) {
                            promoCodeId = jsonObject.getString("_id");
                            // The server's total replaces totalPayable directly; credits are
                            // subtracted later, in onPostExecute.
                            totalPayable = jsonObject.getDouble("total");
                            promoDiscount = jsonObject.getDouble("discount");
                            promoApplied = true;

                            message = applicationLevel.getLocalizedString(R.string.promoapplied,"promoapplied");
                            // Credits are looked up only for a positive total. Otherwise, or when
                            // the lookup fails, credits reset to none with a monetary value of
                            // "1".
                            if(totalPayable>0) {
                                postParams.clear();
                                postParams.put("amount", totalPayable.toString());
                                postParams.put("currencyCode", currencyCode);
                                response = ApiClient.sendGet("transactions/credits/applicable/get", postParams);
                                if(response.getStatusCode()==200){
                                    JSONObject creditsJson = new JSONObject(response.getBody());
                                    creditsApplicableValue = creditsJson.optLong("creditsApplicable",0);
                                    creditsValue = creditsJson.optDouble("creditsValue",0.0);
                                    monetaryValue = creditsJson.optString("monetaryValue","1");
                                }else {
                                    creditsApplicableValue = 0;
                                    creditsValue = 0.0;
                                    monetaryValue ="1";
                                }
                            }else {
                                creditsApplicableValue = 0;
                                creditsValue = 0.0;
                                monetaryValue ="1";
                            }
                        } else {
                            promoApplied = false;
                            message = jsonObject.optString("error", applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"));
                        }
                    } else {
                        promoApplied = false;
                        message = applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return message;
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // On success, the coupon row and list are hidden and the total and discount rows
                // are shown. Applicable credits are applied straight away, e.g. total 1000, server
                // total 900 and credits 50 give 850.
                if (promoApplied) {
                    totalAmountText.setText(currencySymbol + priceFormat.format(totalAmount));
                    offerAmountText.setText(currencySymbol + priceFormat.format(promoDiscount));
                    promoCodeMessage.setText(s);
                    promoCodeMessage.setTextColor(getResources().getColor(R.color.galridex_green));
                    promoCodeLayout.setVisibility(View.GONE);
                    offerAmountLayout.setVisibility(View.VISIBLE);
                    totalAmountLayout.setVisibility(View.VISIBLE);
                    promoRecyclerView.setVisibility(View.GONE);

                    if (creditsValue > 0) {
                        creditsAppliedFlag = true;
                        totalPayable = totalPayable - creditsValue;
                        creditsAmount.setText(currencySymbol + creditsValue);
                        creditsCheckBox.setChecked(true);
                        creditsLabel.setText(applicationLevel.getFormattedLocalizedString(R.string.credits_applicable, "credits_applicable", creditsApplicableValue, creditsName));
                        creditsRemarks.setText(applicationLevel.getFormattedLocalizedString(R.string.credit_remark, "credit_remark", creditsName, currencySymbol, monetaryValue));
                        creditsRemarks.setVisibility(View.VISIBLE);
                        creditsContainer.setVisibility(View.VISIBLE);
                        totalAmountText.setText(currencySymbol + priceFormat.format(totalAmount));
                        totalAmountLayout.setVisibility(View.VISIBLE);

                    } else {
                        creditsAppliedFlag = false;
                        creditsContainer.setVisibility(View.GONE);
                        creditsRemarks.setVisibility(View.GONE);
                    }
                    updatePayableText();

                } else {
                    Toast.makeText(BillingDetailsActivity.this, s, Toast.LENGTH_SHORT).show();
                    promoRecyclerView.setVisibility(View.VISIBLE);
                }
                // The coupon input is always cleared, and focus moves to the dummy view.
                couponEditText.setText("");
                couponEditText.clearFocus();
                dummyView.requestFocus();
                promoCodeMessage.setVisibility(View.VISIBLE);

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.applying_coupon,"applying_coupon"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        };
        applyPromoTask.execute(null, null, null);
    }

    /**
     * Builds the order on a background thread, posts the profile, then creates a pre-transaction.
     * onPostExecute routes by the returned status: "true", "full", "406", "conflict", or anything
     * else.
     */
    private class PaymentInitiateTask extends AsyncTask<Void, Void, String> {
        /**
         * Item ids and the count feed the app-events logging and the hand-off intents.
         */
        JSONArray itemIds = new JSONArray();
        int itemCount = 0;

        JSONArray items = new JSONArray();
        /**
         * Starts with a placeholder response, so that a status is defined before any request is
         * made.
         */
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        private String errorMessage;

        private String productTitle;

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.initiating_payment,"initiating_payment"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            JSONObject jsonObject = new JSONObject();
            Map<String, String> postParams = new HashMap<>();
            String status = "false";
            try {
                // A subscription package is expanded with its courses. In cart mode, packages get
                // books and assessments when the course catalog is disabled, and courses
                // otherwise.
                if (isSubscription) {
                    itemCount = 1;
                    if (book.getCourseType().contains("package")) {
                        response = ApiClient.sendGet("/packages/" + book.getBookId() + "/courses", postParams);
                        if (response.getStatusCode() == 200 && !response.getBody().equals("Session time out") && !response.getBody().equals("Auth token do not match")) {
                            JSONArray data = new JSONObject(response.getBody()).getJSONArray("data");
                            JSONObject item = new JSONObject(book.getBookJsonObject());
                            item.put("courses", data);
                            items.put(item);
                            itemIds.put(book.getBookId());
                        } else {
                            status = "false";
                            return status;
                        }
                    } else {
                        items.put(new JSONObject(book.getBookJsonObject()));
                        itemIds.put(book.getBookId());
                    }
                } else {
                    for (ShoppingCartOrderEntity entity : ShoppingCartDialogFragment.getInstance().getItems()) {
                        // A cart item without item JSON aborts the whole task with "false".
                        if (entity.getItemJsonObject() != null && entity.getItemJsonObject().length() > 0) {
                            if (entity.getItemType().contains("package")) {
                                if (!preferences.isCourseCatalogEnabled()) {
                                    response = ApiClient.sendGet("/packages/" + entity.getItemId() + "/books", postParams);
                                    if (response.getStatusCode() == 200 && !response.getBody().equals("Session time out") && !response.getBody().toString().equals("Auth token do not match")) {
                                        JSONArray books = new JSONObject(response.getBody()).getJSONArray("data");
                                        JSONObject item = new JSONObject(entity.getItemJsonObject());
                                        item.put("books", books);

                                        response = ApiClient.sendGet("/packages/" + entity.getItemId() + "/assessments", postParams);
                                        if (response.getStatusCode() == 200) {
                                            JSONArray assessments = new JSONObject(response.getBody()).getJSONArray("data");

                                            item.put("assessments", assessments);
                                            items.put(item);
                                            itemIds.put(entity.getItemId());
                                            itemCount++;
                                        } else {
                                            status = "false";
                                            return status;
                                        }
                                    } else {
                                        status = "false";
                                        return status;
                                    }
                                } else {
                                    response = ApiClient.sendGet("/packages/" + entity.getItemId() + "/courses", postParams);
                                    if (response.getStatusCode() == 200 && !response.getBody().equals("Session time out") && !response.getBody().equals("Auth token do not match")) {
                                        JSONArray data = new JSONObject(response.getBody()).getJSONArray("data");
                                        JSONObject item = new JSONObject(entity.getItemJsonObject());
                                        item.put("courses", data);
                                        items.put(item);
                                        itemIds.put(entity.getItemId());
                                        itemCount++;
                                    }  else {
                                        status = "false";
                                        return status;
                                    }
                                }
                            } else {
                                items.put(new JSONObject(entity.getItemJsonObject()));
                                itemIds.put(entity.getItemId());
                                itemCount++;
                            }
                        } else {
                            status = "false";
                            return status;
                        }
                    }
                }
                // Builds the title from the collected items. With an empty item array it throws,
                // and the catch below returns "false".
                productTitle = buildItemTitle(items);
                jsonObject.put("userEmail", billingEmail.getText().toString());
                jsonObject.put("userPhone", phoneNumberFull);
                jsonObject.put("userName", firstName.getText().toString());
                jsonObject.put("ORDERID", orderId);
                jsonObject.accumulate("items", items);
                jsonObject.put("PAYMENTMODE", "NA");
                jsonObject.put("TXNID", "NA");
                jsonObject.put("RESPCODE", "123456");
                jsonObject.put("RESPMSG", "Initiated Payment");
                jsonObject.put("CHANNELID", "WAP");
                // A total at or below zero is sent as 0.0.
                if (totalPayable > 0)
                    jsonObject.put("TXNAMOUNT", totalPayable);
                else {
                    jsonObject.put("TXNAMOUNT", 0.0);
                }
                jsonObject.put("paymentGateway", paymentGateway);
                jsonObject.put("TXNDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                jsonObject.put("orgId", applicationLevel.getOrganisationId());
                jsonObject.put("userId", applicationLevel.getUserId());
                jsonObject.put("isOrderProcessed", false);

                // Promo data is sent whenever a code was entered. totalWOPromo carries the
                // pre-discount total.
                if (promoSupported) {
                    if (promoCode.length() > 0) {
                        jsonObject.put("promocode", promoCode);
                        jsonObject.put("promocodeId", promoCodeId);
                        jsonObject.put("promoDiscount", promoDiscount.toString());
                        // The total before the promo code and credits.
                        jsonObject.put("totalWOPromo", totalAmount.toString());

                    }
                }
                // Credits are sent only when they are applied and have a positive value.
                if(creditsAppliedFlag && creditsValue > 0){
                    jsonObject.put("creditsUsed",creditsApplicableValue);
                    jsonObject.put("creditsValue",creditsValue);
                }

                if (countryCode != null)
                    jsonObject.put("countryCode", countryCode);
                if (currencyCode != null)
                    jsonObject.put("currencyCode", currencyCode);


                // A lifelong affiliate code is always attached. Any other code expires after days
                // times 24 hours, with days defaulting to 1: with 3 days, 50 hours attaches the
                // code, while 72 or more clears it.
                String affiliateJson = preferences.getAffiliateJson();
                if (!affiliateJson.isEmpty()) {
                    JSONObject affiliateObj = new JSONObject(affiliateJson);
                    String type = affiliateObj.has("type") ? affiliateObj.getString("type") : "";
                    if (type.equalsIgnoreCase("lifelong")) {
                        String affiliateCode = affiliateObj.getString("affCode");
                        jsonObject.put("affiliateCode", affiliateCode);
                    } else {
                        int days = affiliateObj.optInt("days", 1);
                        long hoursPassed = (System.currentTimeMillis() - affiliateObj.getLong("timeStamp")) / 3600000L;
                        if (hoursPassed >= days * 24) {
                            preferences.clearAffiliateJson();
                        } else {
                            String affiliateCode = affiliateObj.getString("affCode");
                            jsonObject.put("affiliateCode", affiliateCode);
                        }
                    }
                }
                if(gstState!=null){
                    jsonObject.put("placeOfSupply", gstState);
                    userData.put("gstState", gstState);
                }

                if (preferences.isOrganisationOptionEnabled("invoiceUserGSTSupport") && gstinCheckBox.isChecked()) {
                    JSONObject userGstInfo = new JSONObject();
                    userGstInfo.put("gstin", gstinNumber.getText().toString());
                    userGstInfo.put("gstcompany", gstinName.getText().toString());
                    userGstInfo.put("gstaddress", gstinAddress.getText().toString());
                    jsonObject.put("userGSTDetails", userGstInfo.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
                return status;
            }
            // The profile post must return 200 before the pre-transaction is attempted; otherwise
            // the status stays "false".
            try {
                postParams.put("userData", userData.toString());
                response = ApiClient.postRequest("/users/" + applicationLevel.getUserId() + "/profile", postParams);
            } catch (Exception e) {
                e.printStackTrace();
                return status;
            }
            if (response.getStatusCode() == 200) {
                // A fresh response is used, so a caught exception is judged against it rather than
                // the profile reply.
                response = new ApiResponse("", AppUtils.sessionCounter);
                postParams.clear();
                if (isSubscription)
                    postParams.put("allowSub", "true");
                postParams.put("transaction", jsonObject.toString());
                try {
                    response = ApiClient.postRequest("/pretransactions", postParams);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // Status mapping: 200 gives "true", or "full" with the server message when
                // response is false; 406 gives "406" with the body as the message; 409 gives
                // "conflict"; anything else gives "false".
                if (response.getStatusCode() == 200) {
                    status = "true";
                    try {
                        jsonObject = new JSONObject(response.getBody());
                        if (!jsonObject.getBoolean("response")) {
                            errorMessage = jsonObject.getString("message");
                            status = "full";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response.getStatusCode() == 406) {
                    errorMessage = response.getBody();
                    status = "406";
                } else if (response.getStatusCode() == 409) {
                    status = "conflict";
                } else {
                    status = "false";
                }
            }
            return status;
        }

        /**
         * Logs add_payment_info with the coupon and current payable amount and, when analytics are
         * on, a Segment purchase_initiated event with the payment-source label.
         */
        private void trackAddPaymentInfo(String paymentSource) {
            Bundle bundle = new Bundle();
            bundle.putString("currency", preferences.getOrganisationCountryCode());
            bundle.putParcelableArrayList("items", itemBundles);
            bundle.putDouble("value", totalPayable);
            bundle.putString("coupon", promoCode);

            AnalyticsLogger.logEvent(BillingDetailsActivity.this, bundle, "add_payment_info");

            if (applicationLevel.isAnalyticsEnabled()) {
                Analytics.with(BillingDetailsActivity.this)
                        .track("purchase_initiated", new Properties()
                                .putValue("items", analyticsItems)
                                .putValue("paymentMethod", paymentSource));
            }
        }

        /**
         * Logs an initiated-checkout app event with the collected ids, item count and current
         * payable amount.
         */
        private void trackFacebookCheckout() {
            AppEventsLogger logger = AppEventsLogger.newLogger(BillingDetailsActivity.this);
            Bundle params = new Bundle();
            params.putString("fb_content_id", itemIds.toString());
            params.putString("fb_content_type", "Product");
            params.putInt("fb_num_items", itemCount);
            params.putString("fb_currency", currencyCode);
            double amount = totalPayable;
            logger.logEvent("fb_mobile_initiated_checkout", amount, params);
        }

        @Override
        protected void onPostExecute(final String status) {
            super.onPostExecute(status);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The checkout app event is logged for every status, failures included.
            trackFacebookCheckout();

            switch (status) {
                case "true":
                   // A positive amount, or a free-trial subscription, goes to the gateway.
                   // Otherwise promo codes or credits cover the whole order, and the task opens
                   // the post-payment screen as a success and finishes.
                   if((isSubscription && book.isFreeTrial()) || totalPayable>0) {
                        String paymentSource;
                        // The label names what paid for the order, e.g. credits plus promo code
                        // "X" with a positive total gives "Coins, Payment Gateway, Promo code-X".
                        if(creditsAppliedFlag && creditsValue > 0 && promoApplied)
                            paymentSource = "Coins, Payment Gateway, Promo code-"+promoCode;
                        else if(!promoApplied)
                            paymentSource = creditsAppliedFlag && creditsValue > 0 ? "Coins, Payment Gateway": "Payment Gateway";
                        else
                            paymentSource = "Payment Gateway, Promo code-"+promoCode;
                        trackAddPaymentInfo(paymentSource);
                        launchPaymentActivity(productTitle, itemCount, itemIds);
                    } else {
                        String paymentSource;
                        if(creditsAppliedFlag && creditsValue > 0 && promoApplied)
                            paymentSource = "Coins, Promo code-"+promoCode;
                        else if(!promoApplied)
                            paymentSource = "Coins";
                        else
                            paymentSource = "Promo code-"+promoCode;

                        trackAddPaymentInfo(paymentSource);

                        String emailId = billingEmail.getText().toString();
                        String name = firstName.getText().toString();
                        String successMsg = applicationLevel.getFormattedLocalizedString(R.string.payment_success_msg2,"payment_success_msg2",currencySymbol);
                        Intent intent = new Intent(BillingDetailsActivity.this, PostPaymentActivity.class);
                        intent.putExtra("ORDER_ID", orderId);
                        intent.putExtra("RESPONSE", "success");
                        intent.putExtra("MESSAGE", successMsg);
                        intent.putExtra("PROMO_CODE", promoCode);
                        intent.putExtra("PROMO_CODE_ID", promoCodeId);
                        intent.putExtra("PROMO_DISCOUNT", promoDiscount);
                        intent.putExtra("ITEMS", itemBundles);

                        // The post-payment screen receives a total of 0.0 and a subtotal of the
                        // symbol plus "0" when nothing is left to pay.
                        if(totalPayable>0) {
                            intent.putExtra("TOTAL_PAYABLE_AMOUNT", totalPayable);
                            intent.putExtra("SUB_TOTAL", currencySymbol + totalPayable);
                        } else {
                            intent.putExtra("TOTAL_PAYABLE_AMOUNT", 0.0);
                            intent.putExtra("SUB_TOTAL", currencySymbol + "0");
                        }
                        intent.putExtra("EMAIL_ID", emailId);
                        intent.putExtra("NAME", name);
                        intent.putExtra("PHONE_NUMBER", phoneNumberFull);
                        intent.putExtra("PAYMENT_GATEWAY", paymentGateway);
                        intent.putExtra("CURRENCY_SYMBOL", itemCount);
                        intent.putExtra("ITEM_IDS", itemIds.toString());
                        startActivity(intent);
                        finish();
                    }
                    break;
                // "full" shows the server's message and closes checkout; "conflict" restarts the
                // app; "406" shows the message and keeps the payment page open.
                case "full":
                    Toast toast = Toast.makeText(BillingDetailsActivity.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                    finish();
                    break;
                case "conflict":
                    toast = Toast.makeText(BillingDetailsActivity.this,  applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG);
                    toast.show();
                    AppUtils.restartApp(BillingDetailsActivity.this);
                    break;
                case "406":
                    Toast.makeText(BillingDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    break;
                default:
                    toast = Toast.makeText(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG);
                    toast.show();
                    finish();
                    break;
            }
        }
    }

    /**
     * Picks the gateway activity by name, ignoring case for every name except "payumoney", which
     * must match exactly. An unknown name shows an alert, and an empty name starts nothing. The
     * chosen activity gets the order, buyer, promo and item extras.
     */
    private void launchPaymentActivity(final String productTitle, final int itemCount, final JSONArray itemIds) {
        String email = billingEmail.getText().toString();
        String name = firstName.getText().toString();
        Intent intent;
        if (paymentGateway != null && paymentGateway.length() > 0) {
            if (paymentGateway.equals("payumoney")) {
                intent = new Intent(BillingDetailsActivity.this, PayuActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("payubiz")) {
                intent = new Intent(BillingDetailsActivity.this, PayuActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("payuza")) {
                intent = new Intent(BillingDetailsActivity.this, PayuZaActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                intent = new Intent(BillingDetailsActivity.this, RazorPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                intent = new Intent(BillingDetailsActivity.this, PaytmActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                intent = new Intent(BillingDetailsActivity.this, InstamojoPayActivity .class);
            } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                intent = new Intent(BillingDetailsActivity.this, PayPalActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("traknpay")) {
                intent = new Intent(BillingDetailsActivity.this, TrackAndPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paystack")) {
                intent = new Intent(BillingDetailsActivity.this, PayStackActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("stripe")) {
                intent = new Intent(BillingDetailsActivity.this, StripeActivity.class);
            }
            else if (paymentGateway.equalsIgnoreCase("esewa")) {
                intent = new Intent(BillingDetailsActivity.this, EsevaActivity.class);
            }
            else if (paymentGateway.equalsIgnoreCase("fedapay")) {
                intent = new Intent(BillingDetailsActivity.this, FedaPayActivity.class);
            }
            else if (paymentGateway.equalsIgnoreCase("SslCommerz")) {
                intent = new Intent(BillingDetailsActivity.this, SslCommerzActivity.class);
            }
           else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
                intent = new Intent(BillingDetailsActivity.this, CcAvenueActivity.class);
                // Only this gateway gets the country code, and only when one was selected.
                if(countryCode!=null)
                    intent.putExtra("COUNTRY_CODE", countryCode);
            }else {
                AppUtils.showAlertDialog(BillingDetailsActivity.this, applicationLevel.getLocalizedString(R.string.error,"error"), applicationLevel.getLocalizedString(R.string.payment_gateway_support_alert,"payment_gateway_support_alert"));
                return;
            }
        } else {
            intent = null;
        }
        if (intent != null) {
            intent.putExtra("ORDER_ID", orderId);
            intent.putExtra("EMAIL_ID", email);
            intent.putExtra("NAME", name);
            intent.putExtra("PHONE_NUMBER", phoneNumberFull);
            intent.putExtra("PROMO_CODE", promoCode);
            intent.putExtra("PROMO_CODE_ID", promoCodeId);
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", totalPayable);
            intent.putExtra("PROMO_DISCOUNT", promoDiscount);
            intent.putExtra("CURRENCY_SYMBOL", currencySymbol);
            intent.putExtra("CURRENCY_SYMBOL", itemCount);
            intent.putExtra("ITEM_IDS", itemIds.toString());
            intent.putExtra("ITEMS", itemBundles);
            intent.putExtra("PRODUCT_INFO", productTitle);
            if(gstState!=null) intent.putExtra("STATE", gstState);
            // ALLOW_SUB marks subscription checkouts for the gateway activity.
            if(isSubscription) intent.putExtra("ALLOW_SUB",true);
            startActivity(intent);
        }
    }

    /**
     * Logs an add-to-wishlist app event with the shared cart's item ids and the current payable
     * amount. The ids always come from the cart, even in subscription mode.
     */
    public void sendWishlistEvent() {

        JSONArray itemIds= new JSONArray();
        for(ShoppingCartOrderEntity entity : ShoppingCartDialogFragment.getInstance().getItems())
           itemIds.put(entity.getItemId());

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("fb_content_id", itemIds.toString());
        params.putString("fb_content_type", "Product");
        params.putString("fb_currency",currencyCode);
        logger.logEvent("fb_mobile_add_to_wishlist", totalPayable,params);
    }

    /**
     * Keeps letters, digits and spaces from the first item's title, caps it at 90 characters, and
     * appends " + N" for the other items, e.g. "Java 101: Basics" with 3 items gives "Java 101
     * Basics + 2". A title left blank is replaced by a fixed fallback.
     */
    private String buildItemTitle(JSONArray itemArray) throws JSONException {
        StringBuilder titleBuilder = new StringBuilder();
        String itemTitle = itemArray.getJSONObject(0).getString("title").replaceAll("[^A-Za-z0-9 ]","");
        if (itemTitle.length() > 90)
            titleBuilder.append(itemTitle.substring(0, 90)); // Limit to max 90 chars
        else
            titleBuilder.append(itemTitle);

        if (titleBuilder.toString().trim().isEmpty()) {
            titleBuilder.append("Online Course Payment");
        } else if (itemArray.length() > 1) {
            titleBuilder.append(" + ").append(itemArray.length() - 1);
        }
        return titleBuilder.toString();
    }

    /**
     * Replaces any existing input filters with a single ten-character limit.
     */
    public void limitPhoneLength() {
        int maxLength = 10;
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        phoneNumber.setFilters(filters);
    }

    /**
     * Lists the promo codes in promoCodes. It is attached only after PromoLoadTask has filled the
     * list.
     */
    private class PromoCodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return promoCodes.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PromoCodeViewHolder viewHolder = (PromoCodeViewHolder) holder;
            PromoCodesEntity entity = promoCodes.get(position);
            viewHolder.bind(entity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.promo_codes_list_item, parent, false);
            return new PromoCodeViewHolder(view);
        }
    }

    private class PromoCodeViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionView;
        TextView codeView;
        Button applyButton;
        private PromoCodeViewHolder(View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(R.id.promo_code_description);
            codeView = (TextView) itemView.findViewById(R.id.promo_code);
            applyButton = (Button) itemView.findViewById(R.id.apply_button);
        }

        /**
         * Picking a listed code sets it as promoCode and redeems it straight away, bypassing the
         * coupon input.
         */
        private void applyPromo(PromoCodesEntity entity, View view) {
            promoCode = entity.getCode();
            applyPromoCode();
        }

        /**
         * An empty description hides its text view; otherwise the description is shown.
         */
        public void bind(PromoCodesEntity entity) {
            if (entity.getDescription().isEmpty()) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(entity.getDescription());
            }
            codeView.setText(entity.getCode());
            applyButton.setOnClickListener(view -> applyPromo(entity, view));
        }

    }

    /**
     * Builds the cart item list the same way the payment task does, then fetches the applicable
     * promo codes and the applicable credits for the pre-discount total. It returns "true" only
     * when the credits reply parses.
     */
    private class PromoLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> postParams = new HashMap<>();
            JSONArray items = new JSONArray();
            try {
                for (ShoppingCartOrderEntity entity : ShoppingCartDialogFragment.getInstance().getItems()) {
                    // An item without JSON, or a failed package fetch, returns "false" before any
                    // codes or credits are requested. Exceptions inside the loop are only logged,
                    // and the requests go ahead with the items collected so far.
                    if (entity.getItemJsonObject() != null && entity.getItemJsonObject().length() > 0) {
                        if (entity.getItemType().contains("package")) {
                            if (!preferences.isCourseCatalogEnabled()) {
                                response = ApiClient.sendGet("/packages/" + entity.getItemId() + "/books", postParams);
                                if (response.getStatusCode() == 200 && !response.getBody().equals("Session time out") && !response.getBody().toString().equals("Auth token do not match")) {
                                    JSONObject jsonObject = new JSONObject(response.getBody());
                                    JSONArray books = jsonObject.getJSONArray("data");

                                    JSONObject item = new JSONObject(entity.getItemJsonObject());
                                    item.put("books", books);

                                    response = ApiClient.sendGet("/packages/" + entity.getItemId() + "/assessments", postParams);
                                    if (response.getStatusCode() == 200) {
                                        jsonObject = new JSONObject(response.getBody());
                                        JSONArray assessments = jsonObject.getJSONArray("data");

                                        item.put("assessments", assessments);
                                        items.put(item);
                                    } else {
                                        return "false";
                                    }
                                } else {
                                    return "false";
                                }
                            } else {
                                response = ApiClient.sendGet("/packages/" + entity.getItemId() + "/courses", postParams);
                                if (response.getStatusCode() == 200 && !response.getBody().equals("Session time out") && !response.getBody().toString().equals("Auth token do not match")) {
                                    JSONObject jsonObject = new JSONObject(response.getBody());
                                    JSONArray courses = jsonObject.getJSONArray("data");

                                    JSONObject item = new JSONObject(entity.getItemJsonObject());
                                    item.put("courses", courses);
                                    items.put(item);
                                } else {
                                    return "false";
                                }
                            }
                        } else {
                            items.put(new JSONObject(entity.getItemJsonObject()));
                        }
                    } else {
                        return "false";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both lookups use the same parameters: the pre-discount amount, the currency, the
            // country code when set, and the item list.
            postParams.put("amount", totalAmount.toString());
            postParams.put("currencyCode", currencyCode);
            if (countryCode != null)
                postParams.put("countryCode", countryCode);
            postParams.put("items", items.toString());

            try {
                response = ApiClient.sendGet("promocodes/applicable/get", postParams);
                if (response.getStatusCode() == 200) {
                    JSONArray promoCodesArray = new JSONArray(response.getBody());
                    for (int index = 0; index < promoCodesArray.length(); index++) {
                        JSONObject promoJson = promoCodesArray.getJSONObject(index);
                        PromoCodesEntity entity = new PromoCodesEntity();
                        entity.setId(promoJson.getString("_id"));
                        entity.setCode(promoJson.getString("code"));
                        entity.setDescription(promoJson.optString("description", ""));
                        promoCodes.add(entity);
                    }
                }
                response = ApiClient.sendGet("transactions/credits/applicable/get", postParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached with whichever response came last. If the credits request itself threw, this
            // is the promo-code reply, which is then parsed for the credits keys.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    creditsApplicableValue= jsonObject.getLong("creditsApplicable");
                    creditsValue = jsonObject.getDouble("creditsValue");
                    monetaryValue = jsonObject.optString("monetaryValue","1");
                    return "true";
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            billingProgress.setVisibility(View.GONE);
             // The list and the "select a code" message appear only when at least one code came
             // back.
             if (promoCodes.size() > 0) {
                PromoCodesAdapter adapter = new PromoCodesAdapter();
                promoRecyclerView.setLayoutManager(new LinearLayoutManager(BillingDetailsActivity.this, RecyclerView.VERTICAL, false));
                promoRecyclerView.setAdapter(adapter);
                promoRecyclerView.setVisibility(View.VISIBLE);
                promoCodeMessage.setText(applicationLevel.getLocalizedString(R.string.select_a_promo_code, "select_a_promo_code"));
                promoCodeMessage.setVisibility(View.VISIBLE);
            } else {
                promoRecyclerView.setVisibility(View.GONE);
                promoCodeMessage.setText("");
                promoCodeMessage.setVisibility(View.GONE);
            }
            // Positive credits are applied straight away: the checkbox is ticked, the credits row
            // is shown, and the amount is subtracted from totalPayable before the payable text is
            // refreshed.
            if(status.equals("true")) {
                if (creditsValue > 0) {
                    creditsAppliedFlag = true;
                    totalPayable = totalPayable - creditsValue;
                    creditsAmount.setText(currencySymbol + creditsValue);
                    creditsCheckBox.setChecked(true);
                    creditsLabel.setText(applicationLevel.getFormattedLocalizedString(R.string.credits_applicable, "credits_applicable", creditsApplicableValue,creditsName));
                    creditsContainer.setVisibility(View.VISIBLE);
                    creditsRemarks.setText(applicationLevel.getFormattedLocalizedString(R.string.credit_remark, "credit_remark",  creditsName, currencySymbol, monetaryValue));
                    creditsRemarks.setVisibility(View.VISIBLE);
                    totalAmountText.setText(currencySymbol + priceFormat.format(totalAmount));
                    updatePayableText();
                    totalAmountLayout.setVisibility(View.VISIBLE);
                } else {
                    creditsAppliedFlag = false;
                    creditsContainer.setVisibility(View.GONE);
                    creditsRemarks.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            billingProgress.setVisibility(View.VISIBLE);
        }
    }
}
