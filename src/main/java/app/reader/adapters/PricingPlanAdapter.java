/*
 * Shows product variants as pricing plans with single selection. Tapping a row and tapping its
 * radio button both move the selection. Selection state lives in each ProductVariant's selected
 * flag on the caller's list: the constructor sets it on the first plan and the click handlers move
 * it, so the caller can read the choice back from its own list. Each row shows only the first
 * validity variant of its plan, with price text chosen by subscription type.
 */
package app.reader.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ValidityVariant;

import java.util.ArrayList;

public class PricingPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ProductVariant> plans;
    private Context context;
    private ApplicationLevel applicationLevel;
    private String currencySymbol;

    public PricingPlanAdapter(Context c, ArrayList<ProductVariant> validityVariants, String currencySymbol) {
        plans = validityVariants;
        context = c;
        this.currencySymbol = currencySymbol;
        applicationLevel = ApplicationLevel.getInstance();
        // Preselects the first plan. An empty list leaves nothing selected.
        if(plans.size() > 0) {
            plans.get(0).setSelected(true);
        }
    }

    /**
     * Clearing every flag before setting one leaves exactly one plan selected. A full refresh is
     * used because both the old and the new row change.
     */
    private void onPlanClick(final int position, final View v) {
        for (ProductVariant variant : plans) {
            variant.setSelected(false);
        }
        plans.get(position).setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * Follows the same steps as onPlanClick, for a tap on the radio button itself.
     */
    private void onRadioClick(final int position, final View v) {
        for (ProductVariant variant : plans) {
            variant.setSelected(false);
        }
        plans.get(position).setSelected(true);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * The item id is simply the position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PlanViewHolder bookViewHolder = (PlanViewHolder) holder;
        ProductVariant productVariant = plans.get(position);
        // Only the first validity variant is used, so every plan needs at least one; an empty list
        // throws IndexOutOfBoundsException.
        ValidityVariant validityVariant = productVariant.getValidityVariants().get(0);

        bookViewHolder.planNameView.setText(productVariant.getProductType());

        bookViewHolder.planSubTextView.setText(validityVariant.getLabel());

        // There are three branches: FREE shows a localized "free"; any type other than RECURRING
        // shows a one-off price; RECURRING adds a period suffix, trial and setup fee. A null
        // subscription type throws here.
        if (validityVariant.getSubscriptionType().equals("FREE")) {
            bookViewHolder.planDetailsView.setText(applicationLevel.getLocalizedString(R.string.free,"free"));
            bookViewHolder.setupFeeView.setVisibility(View.GONE);
            bookViewHolder.freeTrialView.setVisibility(View.GONE);
        } else if (!validityVariant.getSubscriptionType().equals("RECURRING")) {
            bookViewHolder.setupFeeView.setVisibility(View.GONE);
            bookViewHolder.freeTrialView.setVisibility(View.GONE);

            // When there is no price without tax, the plain price is shown without the "excluding
            // taxes" note.
            String pwot = validityVariant.getPriceWithoutTax();
            if (pwot != null) {
                // Html.fromHtml turns the br and small tags into a line break and smaller text.
                // The fallback branch sets plain text.
                bookViewHolder.planDetailsView.setText(Html.fromHtml(currencySymbol + pwot + "<br/> <small>excluding taxes</small>"));
            } else {
                bookViewHolder.planDetailsView.setText(currencySymbol + validityVariant.getPrice());
            }
        } else {
            String pwot = validityVariant.getPriceWithoutTax();
            if (pwot != null) {
                // The suffix comes from the label: symbol "$", price "100" and label "Every Month"
                // give "$100/ Month" followed by the smaller tax note.
                bookViewHolder.planDetailsView.setText(Html.fromHtml(currencySymbol + pwot + validityVariant.getLabel().replace("Every", "/") + "<br/> <small>excluding taxes</small>"));
            } else {
                bookViewHolder.planDetailsView.setText(currencySymbol + validityVariant.getPrice() + validityVariant.getLabel().replace("Every", "/"));
            }
            // Free-trial and setup-fee labels are only ever shown for recurring plans; the other
            // branches hide them.
            if (validityVariant.isFreeTrial()) {
                bookViewHolder.freeTrialView.setText(applicationLevel.getFormattedLocalizedString(R.string.free_trial, "free_trial", validityVariant.getTrialDays()));
                bookViewHolder.freeTrialView.setVisibility(View.VISIBLE);
            } else {
                bookViewHolder.freeTrialView.setVisibility(View.GONE);
            }
            // The setup fee is compared as a string, so only exactly "0" hides it; "0.00" would be
            // shown as a fee.
            if (!validityVariant.getSetupFee().equals("0")) {

                bookViewHolder.setupFeeView.setText(applicationLevel.getFormattedLocalizedString(R.string.set_up_fee, "set_up_fee", currencySymbol, validityVariant.getSetupFee()));
                bookViewHolder.setupFeeView.setVisibility(View.VISIBLE);
            } else {
                bookViewHolder.setupFeeView.setVisibility(View.GONE);
            }
        }

        // Both the background and the radio state are set in each branch, because a recycled
        // holder keeps whatever the previous row left.
        if (productVariant.isSelected()) {
            bookViewHolder.planContainer.setBackground(context.getDrawable(R.drawable.bg_bordered_btn));
            bookViewHolder.planRadioButton.setChecked(true);
        } else {
            bookViewHolder.planContainer.setBackground(null);
            bookViewHolder.planRadioButton.setChecked(false);
        }

        // The listener captures the bound position. Each click triggers a full rebind, so captured
        // positions are refreshed as long as the list order stays the same.
        bookViewHolder.itemView.setOnClickListener(v -> {
            onPlanClick(position, v);
        });


        bookViewHolder.planRadioButton.setOnClickListener(v -> {
            onRadioClick(position, v);
        });

    }

    private class PlanViewHolder extends RecyclerView.ViewHolder {

        private TextView planNameView;
        private TextView freeTrialView;
        private TextView setupFeeView;
        private TextView planDetailsView;
        private LinearLayout planContainer;
        private RadioButton planRadioButton;
        private TextView planSubTextView;

        public PlanViewHolder(@NonNull View itemView) {
            super(itemView);
            planContainer = itemView.findViewById(R.id.parent_container);
            planNameView = itemView.findViewById(R.id.plan_name_textview);
            planSubTextView = itemView.findViewById(R.id.plan_sub_text_textview);
            planDetailsView = itemView.findViewById(R.id.plan_details_textview);
            freeTrialView = itemView.findViewById(R.id.free_trial_label);
            setupFeeView = itemView.findViewById(R.id.setup_fee_label);
            planRadioButton = itemView.findViewById(R.id.pricing_plan_radio_button);

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View planView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pricing_plan_item, parent, false);
        PricingPlanAdapter.PlanViewHolder viewHolder = new PlanViewHolder(planView);
        return viewHolder;
    }
}
