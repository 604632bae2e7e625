/*
 * Maps the promo-code sheet's views to public final fields, so callers read the input, the apply
 * and clear buttons, the error text, the offer list and the empty state directly. The constructor
 * takes the views from the array built by mapBindings, clears the root's tag, registers itself on
 * the root and invalidates once. Because nothing is bound, executeBindings only clears the dirty
 * flag and setVariable stores nothing.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.abhinaytrader.learners.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Data-binding class for R.layout.fragment_promo_codes (the promo-code sheet), as the data-binding
 * compiler writes it. The layout has no variables, so binding only maps its views. Instances come
 * from DataBindingUtil.inflate through the app's DataBinderMapperImpl.
 */
public class PromoCodesBinding extends ViewDataBinding {
  /**
   * Maps each view id to its slot. Slot 0 goes to the root, which gets no field, so the
   * constructor reads slots 1 to 10.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.promo_input_card, 1);
    sViewsWithIds.put(R.id.promo_code_input, 2);
    sViewsWithIds.put(R.id.apply_button, 3);
    sViewsWithIds.put(R.id.clear_button, 4);
    sViewsWithIds.put(R.id.invalid_promo_text, 5);
    sViewsWithIds.put(R.id.offers_layout, 6);
    sViewsWithIds.put(R.id.available_offers_title, 7);
    sViewsWithIds.put(R.id.promo_code_list, 8);
    sViewsWithIds.put(R.id.empty_state_layout, 9);
    sViewsWithIds.put(R.id.no_promo_codes_text, 10);
  }

  @NonNull
  public final MaterialCardView promoInputCard;

  @NonNull
  public final EditText promoCodeInput;

  @NonNull
  public final MaterialButton applyButton;

  @NonNull
  public final MaterialButton clearButton;

  @NonNull
  public final TextView invalidPromoText;

  @NonNull
  public final LinearLayout offersLayout;

  @NonNull
  public final TextView availableOffersTitle;

  @NonNull
  public final RecyclerView promoCodeList;

  @NonNull
  public final LinearLayout emptyStateLayout;

  @NonNull
  public final TextView noPromoCodesText;

  /**
   * Starts all bits set, so the binding counts as pending until invalidateAll narrows it to 0x1.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public PromoCodesBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 11 slots: the root at 0 plus the ten mapped views at 1 through 10.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, sViewsWithIds));
  }

  private PromoCodesBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    this.promoInputCard = (MaterialCardView) bindings[1];
    this.promoCodeInput = (EditText) bindings[2];
    this.applyButton = (MaterialButton) bindings[3];
    this.clearButton = (MaterialButton) bindings[4];
    this.invalidPromoText = (TextView) bindings[5];
    this.offersLayout = (LinearLayout) bindings[6];
    this.availableOffersTitle = (TextView) bindings[7];
    this.promoCodeList = (RecyclerView) bindings[8];
    this.emptyStateLayout = (LinearLayout) bindings[9];
    this.noPromoCodesText = (TextView) bindings[10];
    // Clears the root's binding tag. setRootTag then stores this binding there, so
    // DataBindingUtil.getBinding(root) returns it.
    root.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Returns true for any id, known or not, and ignores the value.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // There is nothing to apply. Clearing the flag makes hasPendingBindings false after the first
    // pass.
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }
}
