/*
 * Maps the payment summary sheet's views to typed fields and ties their clicks to whatever view
 * model is set. The constructor gets the views from the array that mapBindings fills, using the
 * id-to-slot table, then invalidates so a first binding pass is due. setViewModel sets a dirty bit
 * and schedules a rebind. executeBindings takes and clears the dirty bits under the lock and, if
 * any relevant bit is set, rebuilds all six click listeners from the current view model, or sets
 * them to null when there is none.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.abhinaytrader.learners.R;
import com.google.android.material.button.MaterialButton;

import viewmodel.PaymentSummaryViewModel;

/**
 * Data-binding class for R.layout.fragment_payment_summary (the payment summary sheet), as the
 * data-binding compiler writes it. Its variable viewModel takes the clicks of the layout: a card
 * or radio selects direct or store payment, the proceed button proceeds, the close text closes.
 */
public class PaymentSummaryBinding extends ViewDataBinding {
  /**
   * The variable id that setVariable accepts; any other id makes it return false.
   */
  private static final int BR_VIEW_MODEL = 1;

  /**
   * Maps each view id to its slot in the array from mapBindings. Slots 0 and 16 have no entry
   * here; those views are found by their binding tags, which the constructor then clears.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.savings_amount_text, 1);
    sViewsWithIds.put(R.id.direct_pay_card, 2);
    sViewsWithIds.put(R.id.direct_pay_radio, 3);
    sViewsWithIds.put(R.id.direct_pay_title, 4);
    sViewsWithIds.put(R.id.savings_badge, 5);
    sViewsWithIds.put(R.id.direct_pay_amount_text, 6);
    sViewsWithIds.put(R.id.direct_pay_promo_text, 7);
    sViewsWithIds.put(R.id.direct_pay_methods_text, 8);
    sViewsWithIds.put(R.id.google_billing_card, 9);
    sViewsWithIds.put(R.id.google_billing_radio, 10);
    sViewsWithIds.put(R.id.google_billing_title, 11);
    sViewsWithIds.put(R.id.google_billing_amount_text, 12);
    sViewsWithIds.put(R.id.google_billing_points_text, 13);
    sViewsWithIds.put(R.id.google_billing_methods_text, 14);
    sViewsWithIds.put(R.id.proceed_button, 15);
  }

  @NonNull
  public final LinearLayout sheetContent;

  @NonNull
  public final TextView savingsAmountText;

  @NonNull
  public final LinearLayout directPayCard;

  @NonNull
  public final RadioButton directPayRadio;

  @NonNull
  public final TextView directPayTitle;

  @NonNull
  public final TextView savingsBadge;

  @NonNull
  public final TextView directPayAmountText;

  @NonNull
  public final TextView directPayPromoText;

  @NonNull
  public final TextView directPayMethodsText;

  @NonNull
  public final LinearLayout googleBillingCard;

  @NonNull
  public final RadioButton googleBillingRadio;

  @NonNull
  public final TextView googleBillingTitle;

  @NonNull
  public final TextView googleBillingAmountText;

  @NonNull
  public final TextView googleBillingPointsText;

  @NonNull
  public final TextView googleBillingMethodsText;

  @NonNull
  public final MaterialButton proceedButton;

  @NonNull
  private final TextView mboundView16;

  @Nullable
  protected PaymentSummaryViewModel mViewModel;

  /**
   * All bits start set, so the binding counts as pending until invalidateAll narrows it to 0x2.
   * Bit 0x1 means the view model changed and 0x2 means a full invalidate; executeBindings acts on
   * either through the mask 0x3.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public PaymentSummaryBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 17 is the slot count, indexes 0 through 16, one for each view the private constructor casts.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 17, null, sViewsWithIds));
  }

  private PaymentSummaryBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    this.sheetContent = (LinearLayout) bindings[0];
    this.savingsAmountText = (TextView) bindings[1];
    this.directPayCard = (LinearLayout) bindings[2];
    this.directPayRadio = (RadioButton) bindings[3];
    this.directPayTitle = (TextView) bindings[4];
    this.savingsBadge = (TextView) bindings[5];
    this.directPayAmountText = (TextView) bindings[6];
    this.directPayPromoText = (TextView) bindings[7];
    this.directPayMethodsText = (TextView) bindings[8];
    this.googleBillingCard = (LinearLayout) bindings[9];
    this.googleBillingRadio = (RadioButton) bindings[10];
    this.googleBillingTitle = (TextView) bindings[11];
    this.googleBillingAmountText = (TextView) bindings[12];
    this.googleBillingPointsText = (TextView) bindings[13];
    this.googleBillingMethodsText = (TextView) bindings[14];
    this.proceedButton = (MaterialButton) bindings[15];
    this.mboundView16 = (TextView) bindings[16];
    // Removes the binding tags that mapBindings used to find these two views. setRootTag then
    // stores this binding on the root, so DataBindingUtil.getBinding(root) returns it.
    this.sheetContent.setTag(null);
    this.mboundView16.setTag(null);
    setRootTag(root);
    // Schedules the first pass. With no view model yet, that pass sets every listener to null.
    invalidateAll();
  }

  @NonNull
  public static PaymentSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Goes through the data-binding mapper for this layout id; root and attachToRoot behave as in
    // LayoutInflater.inflate.
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_payment_summary, root,
        attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Nullable
  public PaymentSummaryViewModel getViewModel() {
    return mViewModel;
  }

  public void setViewModel(@Nullable PaymentSummaryViewModel viewModel) {
    // Passing null is allowed: the next pass then clears all six listeners.
    this.mViewModel = viewModel;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR_VIEW_MODEL);
    // requestRebind schedules executeBindings instead of running it now, so several setter calls
    // before a frame lead to one pass.
    super.requestRebind();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // This assigns rather than ORs, so a pending 0x1 is replaced by 0x2. Both bits lead to the
      // same rebuild.
      mDirtyFlags = 0x2L;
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
    if (variableId == BR_VIEW_MODEL) {
      // The value is cast unchecked, so a non-null object of another type throws
      // ClassCastException.
      setViewModel((PaymentSummaryViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Nothing observable is bound, so a field change never asks for a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    // Taking and clearing the bits together means a setViewModel call during this pass sets a
    // fresh bit and leads to another pass, instead of being lost.
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Read once, so every lambda built in this pass captures the same instance even if
    // setViewModel runs meanwhile.
    PaymentSummaryViewModel viewModel = mViewModel;
    if ((dirtyFlags & 0x3L) != 0) {
      // Each option's card and radio share one listener. Tapping either direct-pay view calls
      // selectGoogleBilling(false), and tapping either store view calls selectGoogleBilling(true).
      View.OnClickListener selectDirect = viewModel == null ? null : v -> viewModel.selectGoogleBilling(false);
      View.OnClickListener selectStore = viewModel == null ? null : v -> viewModel.selectGoogleBilling(true);
      this.directPayCard.setOnClickListener(selectDirect);
      this.directPayRadio.setOnClickListener(selectDirect);
      this.googleBillingCard.setOnClickListener(selectStore);
      this.googleBillingRadio.setOnClickListener(selectStore);
      this.proceedButton.setOnClickListener(viewModel == null ? null : v -> viewModel.proceed());
      // mboundView16 has no public field; its only role here is to call close.
      this.mboundView16.setOnClickListener(viewModel == null ? null : v -> viewModel.close());
    }
  }
}
