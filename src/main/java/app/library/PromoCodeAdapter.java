/*
 * Binds each promo code to a row showing the code, a description and the money it saves, plus an
 * apply button. The saving is computed from the total payable and the code's discount percent, and
 * the best code gets a label in front. A tap forwards the code to whichever host screen holds the
 * adapter: the order details screen directly, or the billing screen's fragment. The list is used
 * as given, with no sorting or filtering.
 */
package app.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.abhinaytrader.learners.R;
import com.spayee.reader.activity.BillingDetailsActivity;
import com.spayee.reader.activity.OrderDetailsActivity;
import com.spayee.reader.fragments.BillingDetailsFragment;
import com.spayee.reader.models.ApplicablePromoCodesItem;

import java.util.ArrayList;

import util.AppUtils;
import utils.NumberFormatter;

/**
 * The promo codes of the promo-code sheet, in the order given: each row shows the code, what it
 * saves on the total payable (the best code marked) and an apply button that applies the code on
 * the host screen, as the sheet's own apply does.
 */
public class PromoCodeAdapter extends RecyclerView.Adapter<PromoCodeAdapter.PromoCodeViewHolder> {

    private final FragmentActivity activity;
    private final String currencySymbol;
    private final String bestPromoCode;
    private final double totalPayable;
    private final ArrayList<ApplicablePromoCodesItem> promoCodes;

    public PromoCodeAdapter(FragmentActivity activity, String currencySymbol, String bestPromoCode,
                            double totalPayable, ArrayList<ApplicablePromoCodesItem> promoCodes) {
        this.activity = activity;
        this.currencySymbol = currencySymbol;
        this.bestPromoCode = bestPromoCode;
        this.totalPayable = totalPayable;
        this.promoCodes = promoCodes;
    }

    @NonNull
    @Override
    public PromoCodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_code, parent, false);
        return new PromoCodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PromoCodeViewHolder holder, int position) {
        ApplicablePromoCodesItem item = promoCodes.get(position);
        // The saving is the total times the discount percent over 100, rounded, formatted and
        // prefixed with the symbol; a total of 1000 at 15 percent gives the symbol followed by the
        // formatted 150.
        String saving = currencySymbol + NumberFormatter.format(AppUtils.round(totalPayable * item.getDiscountPercent() / 100));
        // A null or empty description adds nothing, while a present one is followed by a separator
        // so the saving text reads after it.
        String description = item.getDescription() == null || item.getDescription().isEmpty() ? "" : item.getDescription() + " · ";
        // Only the code equal to bestPromoCode gets the best-offer label put in front; a null code
        // never matches.
        if (item.getCode() != null && item.getCode().equals(bestPromoCode)) {
            description = activity.getString(R.string.best_offer) + " · " + description;
        }
        holder.code.setText(item.getCode());
        holder.description.setText(description + activity.getString(R.string.you_save, saving));
        holder.apply.setText(R.string.apply);
        // The listener captures this row's item, so a recycled holder applies the code it
        // currently shows.
        holder.apply.setOnClickListener(v -> applyPromoCode(item.getCode()));
    }

    /**
     * Expects the host to be an OrderDetailsActivity or a BillingDetailsActivity, since anything
     * not the first is cast to the second.
     */
    private void applyPromoCode(String code) {
        if (activity instanceof OrderDetailsActivity) {
            ((OrderDetailsActivity) activity).applyPromoCode(code);
        } else {
            BillingDetailsFragment billing = ((BillingDetailsActivity) activity).getBillingFragment();
            // With no billing fragment present, the tap does nothing.
            if (billing != null) {
                billing.onApplyPromoCode(code);
            }
        }
    }

    @Override
    public int getItemCount() {
        return promoCodes.size();
    }

    public static class PromoCodeViewHolder extends RecyclerView.ViewHolder {
        final TextView code;
        final TextView description;
        final Button apply;

        PromoCodeViewHolder(@NonNull View itemView) {
            super(itemView);
            code = itemView.findViewById(R.id.promo_code);
            description = itemView.findViewById(R.id.promo_description);
            apply = itemView.findViewById(R.id.promo_apply);
        }
    }
}
