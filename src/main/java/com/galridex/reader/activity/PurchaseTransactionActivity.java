/*
 * Shows one past order from the launching intent: its purchased items in a list, the order and
 * transaction ids, a reformatted date, the amount and, when a discount applies, the promo code and
 * discount. All setup runs once in onCreate, which reads the entity first and fills the views from
 * it. The toolbar arrow acts like Back, and the contact button opens an email about the order
 * whose subject names the order id.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.adapters.PurchaseItemAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PurchaseTransactionActivity extends AppCompatActivity {
    private void onNavigateBack(View view) {
        onBackPressed();
    }

    /**
     * Invoked by the contact button with the address and subject fixed in onCreate; the body is
     * passed empty.
     */
    private void sendSupportEmail(String mailTo, String sub, View view) {
        AppUtils.sendEmail(this, mailTo, sub, "", "Complete action using");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

        // With the app-level wifi-only setting on, FLAG_SECURE keeps this screen out of
        // screenshots and off non-secure displays.
        if (applicationLevel.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_purchase_transaction);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        Button contactUsButton = (Button) findViewById(R.id.contact_us_button);


        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.order_summary, "order_summary"));
        }

        toolbar.setNavigationOnClickListener((view -> onNavigateBack(view)));
        // Callers must put a PurchaseHistoryEntity under the "Items" extra; without it the cast
        // yields null and the next line throws.
        PurchaseHistoryEntity purchaseHistoryEntity = (PurchaseHistoryEntity) getIntent().getSerializableExtra("Items");

        ArrayList<PurchaseItemEntity> purchaseItemEntityList = purchaseHistoryEntity.getPurchasedItemsList();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PurchaseItemAdapter(PurchaseTransactionActivity.this, purchaseItemEntityList));

        TextView order_id_view = (TextView) findViewById(R.id.order_id_view);
        TextView transaction_id_view = (TextView) findViewById(R.id.transaction_id_view);
        TextView date_view = (TextView) findViewById(R.id.date_view);
        TextView promo_code_view = (TextView) findViewById(R.id.promo_code_view);
        TextView amount_view = (TextView) findViewById(R.id.amount_view);
        TextView promo_discount_view = (TextView) findViewById(R.id.promo_discount_view);

        order_id_view.setText(purchaseHistoryEntity.getOrderId());
        transaction_id_view.setText(purchaseHistoryEntity.getTransactionId());

        // The history screen gives the date already in the device zone, as
        // AppUtils.formatIsoDateTime formats it.
        SimpleDateFormat utcFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm aaa");

        // Parsing and output both use the device zone, so only the text layout changes, not the
        // instant. A string that does not match the input pattern is logged, and the date view
        // keeps its layout default.
        try {
            Date date1 = utcFormat.parse(purchaseHistoryEntity.getDate());
            // Re-renders in the device zone on a 12-hour clock, e.g. "05/03/2024 06:30 pm" shows
            // as "05-03-2024 06:30:00 PM".
            SimpleDateFormat outputTimeFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            outputTimeFormat.setTimeZone(TimeZone.getDefault());

            date_view.setText(outputTimeFormat.format(date1));

        } catch (ParseException e) {
            e.printStackTrace();
        }


        amount_view.setText(purchaseHistoryEntity.getAmount());
        //if there is discount then show discount else hide the fields
        if (purchaseHistoryEntity.getPromoDiscount() != null && purchaseHistoryEntity.getPromoDiscount() != 0.0) {
            promo_code_view.setText(purchaseHistoryEntity.getPromoCode());
            promo_discount_view.setText(purchaseHistoryEntity.getPromoDiscount().toString());
        } else {
            (findViewById(R.id.linear_layout5)).setVisibility(View.GONE);
            (findViewById(R.id.linear_layout6)).setVisibility(View.GONE);
        }


        // For example, order id "A12" gives the subject "Enquiry for Order Id: A12".
        String subject = "Enquiry for Order Id: " + purchaseHistoryEntity.getOrderId();
        AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(PurchaseTransactionActivity.this);
        String supportMail = appSettingsStore.getResponseString("supportEmailBCC");
        // An empty stored address falls back to the built-in one, so the button still has a
        // recipient.
        if (supportMail.length() <= 0)
            supportMail = "care@support.example";
        // The lambda may only capture an effectively final local, and supportMail is reassigned
        // above, hence this copy.
        String finalSupportMail = supportMail;
        contactUsButton.setOnClickListener(view -> sendSupportEmail(finalSupportMail, subject, view));
    }
}
