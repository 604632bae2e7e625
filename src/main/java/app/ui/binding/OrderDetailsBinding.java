/*
 * Holds typed references to every view the order-details layout needs, so callers reach them
 * through fields instead of repeated id lookups. Both inflate overloads inflate
 * R.layout.activity_order_details and hand its root to bind. bind looks up each required child by
 * id, stops at the first one missing, and throws an exception naming that id. Only after every
 * lookup succeeds does bind call the private constructor, so a returned instance never has a null
 * field. The included shimmer layout is wrapped in its own ShimmerCardsBinding, whose bind runs
 * from inside this class's bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.abhinaytrader.learners.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Every field is final and set once by the private constructor, which only bind calls, so inflate
 * or bind is the only way to get an instance.
 */
public final class OrderDetailsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the view that was passed to bind, cast to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton btnProceed;

  @NonNull
  public final AppCompatTextView excludingTaxes;

  @NonNull
  public final FrameLayout frameBillingDetails;

  @NonNull
  public final AppCompatImageButton ibBack;

  @NonNull
  public final AppCompatImageView ivCover;

  @NonNull
  public final LinearLayoutCompat llAppliedCoupon;

  @NonNull
  public final LinearLayoutCompat llOrderDetails;

  @NonNull
  public final LinearLayoutCompat llRecurring;

  @NonNull
  public final LinearLayoutCompat llWalletCoins;

  @NonNull
  public final ProgressBar progressBilling;

  @NonNull
  public final RelativeLayout rlCoupons;

  @NonNull
  public final RelativeLayout rlCourse;

  @NonNull
  public final RelativeLayout rlGst;

  @NonNull
  public final RelativeLayout rlHandlingFee;

  /**
   * Looked up by id rl_main in bind like every other field; use getRoot, not this field, for the
   * inflated root.
   */
  @NonNull
  public final RelativeLayout rlMain;

  @NonNull
  public final RelativeLayout rlProgressPartPayment;

  @NonNull
  public final RelativeLayout rlSetUpFee;

  @NonNull
  public final RelativeLayout rlTrialDays;

  @NonNull
  public final RecyclerView rvUpsell;

  /**
   * Not a view but the nested ShimmerCardsBinding for the included layout; its views are reached
   * through that binding's own fields or its getRoot().
   */
  @NonNull
  public final ShimmerCardsBinding shimmerLayout;

  @NonNull
  public final SwitchMaterial switchWallet;

  @NonNull
  public final AppCompatTextView txtAppliedCoupon;

  @NonNull
  public final AppCompatTextView txtApplyCodeLabel;

  @NonNull
  public final AppCompatTextView txtCouponCodeLabel;

  @NonNull
  public final AppCompatTextView txtCouponDiscount;

  @NonNull
  public final AppCompatTextView txtCoursePrice;

  /**
   * Bound to id txt_course_price_2, separate from txtCoursePrice; both ids must exist in the
   * layout or bind throws.
   */
  @NonNull
  public final AppCompatTextView txtCoursePrice2;

  @NonNull
  public final AppCompatTextView txtCoursePriceLabel;

  @NonNull
  public final AppCompatTextView txtEachSubscriptionLabel;

  @NonNull
  public final AppCompatTextView txtEachSubscriptionPrice;

  @NonNull
  public final AppCompatTextView txtGstAmount;

  @NonNull
  public final AppCompatTextView txtGstLabel;

  @NonNull
  public final AppCompatTextView txtInternetHandlingFee;

  @NonNull
  public final AppCompatTextView txtInternetHandlingFeeLabel;

  @NonNull
  public final AppCompatTextView txtLogin;

  @NonNull
  public final AppCompatTextView txtNetPay;

  @NonNull
  public final AppCompatTextView txtOrderDetailsLabel;

  @NonNull
  public final AppCompatTextView txtPendingWallet;

  @NonNull
  public final AppCompatTextView txtRecurPeriod;

  @NonNull
  public final AppCompatTextView txtSetUpFee;

  @NonNull
  public final AppCompatTextView txtSetUpFeeLabel;

  @NonNull
  public final AppCompatTextView txtTitle;

  @NonNull
  public final AppCompatTextView txtTrialDays;

  @NonNull
  public final AppCompatTextView txtTrialDaysLabel;

  @NonNull
  public final AppCompatTextView txtWalletCoins;

  @NonNull
  public final AppCompatTextView txtYouPayLabel;

  /**
   * Private so that instances come only from bind after every lookup has succeeded. The parameter
   * order must match the argument order at the single call in bind, because many parameters share
   * the type AppCompatTextView and a swapped pair would still compile.
   */
  private OrderDetailsBinding(@NonNull RelativeLayout rootView, @NonNull MaterialButton btnProceed,
      @NonNull AppCompatTextView excludingTaxes, @NonNull FrameLayout frameBillingDetails,
      @NonNull AppCompatImageButton ibBack, @NonNull AppCompatImageView ivCover,
      @NonNull LinearLayoutCompat llAppliedCoupon, @NonNull LinearLayoutCompat llOrderDetails,
      @NonNull LinearLayoutCompat llRecurring, @NonNull LinearLayoutCompat llWalletCoins,
      @NonNull ProgressBar progressBilling, @NonNull RelativeLayout rlCoupons,
      @NonNull RelativeLayout rlCourse, @NonNull RelativeLayout rlGst,
      @NonNull RelativeLayout rlHandlingFee, @NonNull RelativeLayout rlMain,
      @NonNull RelativeLayout rlProgressPartPayment, @NonNull RelativeLayout rlSetUpFee,
      @NonNull RelativeLayout rlTrialDays, @NonNull RecyclerView rvUpsell,
      @NonNull ShimmerCardsBinding shimmerLayout, @NonNull SwitchMaterial switchWallet,
      @NonNull AppCompatTextView txtAppliedCoupon, @NonNull AppCompatTextView txtApplyCodeLabel,
      @NonNull AppCompatTextView txtCouponCodeLabel, @NonNull AppCompatTextView txtCouponDiscount,
      @NonNull AppCompatTextView txtCoursePrice, @NonNull AppCompatTextView txtCoursePrice2,
      @NonNull AppCompatTextView txtCoursePriceLabel,
      @NonNull AppCompatTextView txtEachSubscriptionLabel,
      @NonNull AppCompatTextView txtEachSubscriptionPrice, @NonNull AppCompatTextView txtGstAmount,
      @NonNull AppCompatTextView txtGstLabel, @NonNull AppCompatTextView txtInternetHandlingFee,
      @NonNull AppCompatTextView txtInternetHandlingFeeLabel, @NonNull AppCompatTextView txtLogin,
      @NonNull AppCompatTextView txtNetPay, @NonNull AppCompatTextView txtOrderDetailsLabel,
      @NonNull AppCompatTextView txtPendingWallet, @NonNull AppCompatTextView txtRecurPeriod,
      @NonNull AppCompatTextView txtSetUpFee, @NonNull AppCompatTextView txtSetUpFeeLabel,
      @NonNull AppCompatTextView txtTitle, @NonNull AppCompatTextView txtTrialDays,
      @NonNull AppCompatTextView txtTrialDaysLabel, @NonNull AppCompatTextView txtWalletCoins,
      @NonNull AppCompatTextView txtYouPayLabel) {
    // Plain field copies; no view is configured here, so all setting of text and visibility
    // happens in callers.
    this.rootView = rootView;
    this.btnProceed = btnProceed;
    this.excludingTaxes = excludingTaxes;
    this.frameBillingDetails = frameBillingDetails;
    this.ibBack = ibBack;
    this.ivCover = ivCover;
    this.llAppliedCoupon = llAppliedCoupon;
    this.llOrderDetails = llOrderDetails;
    this.llRecurring = llRecurring;
    this.llWalletCoins = llWalletCoins;
    this.progressBilling = progressBilling;
    this.rlCoupons = rlCoupons;
    this.rlCourse = rlCourse;
    this.rlGst = rlGst;
    this.rlHandlingFee = rlHandlingFee;
    this.rlMain = rlMain;
    this.rlProgressPartPayment = rlProgressPartPayment;
    this.rlSetUpFee = rlSetUpFee;
    this.rlTrialDays = rlTrialDays;
    this.rvUpsell = rvUpsell;
    this.shimmerLayout = shimmerLayout;
    this.switchWallet = switchWallet;
    this.txtAppliedCoupon = txtAppliedCoupon;
    this.txtApplyCodeLabel = txtApplyCodeLabel;
    this.txtCouponCodeLabel = txtCouponCodeLabel;
    this.txtCouponDiscount = txtCouponDiscount;
    this.txtCoursePrice = txtCoursePrice;
    this.txtCoursePrice2 = txtCoursePrice2;
    this.txtCoursePriceLabel = txtCoursePriceLabel;
    this.txtEachSubscriptionLabel = txtEachSubscriptionLabel;
    this.txtEachSubscriptionPrice = txtEachSubscriptionPrice;
    this.txtGstAmount = txtGstAmount;
    this.txtGstLabel = txtGstLabel;
    this.txtInternetHandlingFee = txtInternetHandlingFee;
    this.txtInternetHandlingFeeLabel = txtInternetHandlingFeeLabel;
    this.txtLogin = txtLogin;
    this.txtNetPay = txtNetPay;
    this.txtOrderDetailsLabel = txtOrderDetailsLabel;
    this.txtPendingWallet = txtPendingWallet;
    this.txtRecurPeriod = txtRecurPeriod;
    this.txtSetUpFee = txtSetUpFee;
    this.txtSetUpFeeLabel = txtSetUpFeeLabel;
    this.txtTitle = txtTitle;
    this.txtTrialDays = txtTrialDays;
    this.txtTrialDaysLabel = txtTrialDaysLabel;
    this.txtWalletCoins = txtWalletCoins;
    this.txtYouPayLabel = txtYouPayLabel;
  }

  /**
   * Returns the same view that was passed to bind, typed as RelativeLayout; this is the view to
   * attach to a screen or container.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passing no parent means the root's layout attributes have no parent to build LayoutParams
   * from, so whoever adds the root supplies them.
   */
  @NonNull
  public static OrderDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Form for inflating into a container; the layout is always R.layout.activity_order_details,
   * whatever parent is given.
   */
  @NonNull
  public static OrderDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attachToParent is true, because
    // LayoutInflater.inflate returns the parent instead of the inflated layout when it attaches,
    // and bind needs the layout's own root. Passing parent still lets LayoutParams be built for
    // the parent's type.
    View root = inflater.inflate(R.layout.activity_order_details, parent, false);
    // Attaching is done by hand here; when attachToParent is true, parent must be non-null, or
    // addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind may still throw for a missing id; with attachToParent true the root has already been
    // added to parent by then.
    return bind(root);
  }

  /**
   * Works on any view tree that has all the required ids below rootView, not only a freshly
   * inflated one; rootView itself must be a RelativeLayout or the cast at the return throws
   * ClassCastException.
   */
  @NonNull
  public static OrderDetailsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be named in the exception.
    int id;
    // Each break leaves the block with id still set to the lookup that failed, so control falls
    // through to the exception; only a full pass reaches the return. For example, if txt_gst_label
    // is absent, every earlier lookup succeeds, id ends as R.id.txt_gst_label, and the message
    // names that entry. Lookups after the first missing one never run, so one call reports only
    // one missing id.
    missingId: {
      id = R.id.btn_proceed;
      // findChildViewById is generic, so the cast to MaterialButton happens at this assignment: a
      // view with this id but of another class throws ClassCastException here instead of taking
      // the missing-id path.
      MaterialButton btnProceed = ViewBindings.findChildViewById(rootView, id);
      if (btnProceed == null) {
        break missingId;
      }

      id = R.id.excluding_taxes;
      AppCompatTextView excludingTaxes = ViewBindings.findChildViewById(rootView, id);
      if (excludingTaxes == null) {
        break missingId;
      }

      id = R.id.frame_billing_details;
      FrameLayout frameBillingDetails = ViewBindings.findChildViewById(rootView, id);
      if (frameBillingDetails == null) {
        break missingId;
      }

      id = R.id.ib_back;
      AppCompatImageButton ibBack = ViewBindings.findChildViewById(rootView, id);
      if (ibBack == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      AppCompatImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ll_applied_coupon;
      LinearLayoutCompat llAppliedCoupon = ViewBindings.findChildViewById(rootView, id);
      if (llAppliedCoupon == null) {
        break missingId;
      }

      id = R.id.ll_order_details;
      LinearLayoutCompat llOrderDetails = ViewBindings.findChildViewById(rootView, id);
      if (llOrderDetails == null) {
        break missingId;
      }

      id = R.id.ll_recurring;
      LinearLayoutCompat llRecurring = ViewBindings.findChildViewById(rootView, id);
      if (llRecurring == null) {
        break missingId;
      }

      id = R.id.ll_wallet_coins;
      LinearLayoutCompat llWalletCoins = ViewBindings.findChildViewById(rootView, id);
      if (llWalletCoins == null) {
        break missingId;
      }

      id = R.id.progress_billing;
      ProgressBar progressBilling = ViewBindings.findChildViewById(rootView, id);
      if (progressBilling == null) {
        break missingId;
      }

      id = R.id.rl_coupons;
      RelativeLayout rlCoupons = ViewBindings.findChildViewById(rootView, id);
      if (rlCoupons == null) {
        break missingId;
      }

      id = R.id.rl_course;
      RelativeLayout rlCourse = ViewBindings.findChildViewById(rootView, id);
      if (rlCourse == null) {
        break missingId;
      }

      id = R.id.rl_gst;
      RelativeLayout rlGst = ViewBindings.findChildViewById(rootView, id);
      if (rlGst == null) {
        break missingId;
      }

      id = R.id.rl_handling_fee;
      RelativeLayout rlHandlingFee = ViewBindings.findChildViewById(rootView, id);
      if (rlHandlingFee == null) {
        break missingId;
      }

      id = R.id.rl_main;
      RelativeLayout rlMain = ViewBindings.findChildViewById(rootView, id);
      if (rlMain == null) {
        break missingId;
      }

      id = R.id.rl_progress_part_payment;
      RelativeLayout rlProgressPartPayment = ViewBindings.findChildViewById(rootView, id);
      if (rlProgressPartPayment == null) {
        break missingId;
      }

      id = R.id.rl_set_up_fee;
      RelativeLayout rlSetUpFee = ViewBindings.findChildViewById(rootView, id);
      if (rlSetUpFee == null) {
        break missingId;
      }

      id = R.id.rl_trial_days;
      RelativeLayout rlTrialDays = ViewBindings.findChildViewById(rootView, id);
      if (rlTrialDays == null) {
        break missingId;
      }

      id = R.id.rv_upsell;
      RecyclerView rvUpsell = ViewBindings.findChildViewById(rootView, id);
      if (rvUpsell == null) {
        break missingId;
      }

      id = R.id.shimmer_layout;
      // Looked up as a plain View because it is the root of an included layout. The nested binding
      // is created only after the null check, so null is never passed to
      // ShimmerCardsBinding.bind.
      View shimmerLayout = ViewBindings.findChildViewById(rootView, id);
      if (shimmerLayout == null) {
        break missingId;
      }
      // ShimmerCardsBinding.bind does its own lookups and throws its own exception naming a
      // missing card id, so a failure inside the include never reaches this method's missing-id
      // path.
      ShimmerCardsBinding binding_shimmerLayout = ShimmerCardsBinding.bind(shimmerLayout);

      id = R.id.switch_wallet;
      SwitchMaterial switchWallet = ViewBindings.findChildViewById(rootView, id);
      if (switchWallet == null) {
        break missingId;
      }

      id = R.id.txt_applied_coupon;
      AppCompatTextView txtAppliedCoupon = ViewBindings.findChildViewById(rootView, id);
      if (txtAppliedCoupon == null) {
        break missingId;
      }

      id = R.id.txt_apply_code_label;
      AppCompatTextView txtApplyCodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtApplyCodeLabel == null) {
        break missingId;
      }

      id = R.id.txt_coupon_code_label;
      AppCompatTextView txtCouponCodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtCouponCodeLabel == null) {
        break missingId;
      }

      id = R.id.txt_coupon_discount;
      AppCompatTextView txtCouponDiscount = ViewBindings.findChildViewById(rootView, id);
      if (txtCouponDiscount == null) {
        break missingId;
      }

      id = R.id.txt_course_price;
      AppCompatTextView txtCoursePrice = ViewBindings.findChildViewById(rootView, id);
      if (txtCoursePrice == null) {
        break missingId;
      }

      id = R.id.txt_course_price_2;
      AppCompatTextView txtCoursePrice2 = ViewBindings.findChildViewById(rootView, id);
      if (txtCoursePrice2 == null) {
        break missingId;
      }

      id = R.id.txt_course_price_label;
      AppCompatTextView txtCoursePriceLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtCoursePriceLabel == null) {
        break missingId;
      }

      id = R.id.txt_each_subscription_label;
      AppCompatTextView txtEachSubscriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtEachSubscriptionLabel == null) {
        break missingId;
      }

      id = R.id.txt_each_subscription_price;
      AppCompatTextView txtEachSubscriptionPrice = ViewBindings.findChildViewById(rootView, id);
      if (txtEachSubscriptionPrice == null) {
        break missingId;
      }

      id = R.id.txt_gst_amount;
      AppCompatTextView txtGstAmount = ViewBindings.findChildViewById(rootView, id);
      if (txtGstAmount == null) {
        break missingId;
      }

      id = R.id.txt_gst_label;
      AppCompatTextView txtGstLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtGstLabel == null) {
        break missingId;
      }

      // The id keeps a trailing underscore that the field name drops; the lookup must match the
      // layout's id exactly, so renaming either side means changing this line.
      id = R.id.txt_internet_handling_fee_;
      AppCompatTextView txtInternetHandlingFee = ViewBindings.findChildViewById(rootView, id);
      if (txtInternetHandlingFee == null) {
        break missingId;
      }

      id = R.id.txt_internet_handling_fee_label;
      AppCompatTextView txtInternetHandlingFeeLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtInternetHandlingFeeLabel == null) {
        break missingId;
      }

      id = R.id.txt_login;
      AppCompatTextView txtLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtLogin == null) {
        break missingId;
      }

      id = R.id.txt_net_pay;
      AppCompatTextView txtNetPay = ViewBindings.findChildViewById(rootView, id);
      if (txtNetPay == null) {
        break missingId;
      }

      id = R.id.txt_order_details_label;
      AppCompatTextView txtOrderDetailsLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtOrderDetailsLabel == null) {
        break missingId;
      }

      id = R.id.txt_pending_wallet;
      AppCompatTextView txtPendingWallet = ViewBindings.findChildViewById(rootView, id);
      if (txtPendingWallet == null) {
        break missingId;
      }

      id = R.id.txt_recur_period;
      AppCompatTextView txtRecurPeriod = ViewBindings.findChildViewById(rootView, id);
      if (txtRecurPeriod == null) {
        break missingId;
      }

      id = R.id.txt_set_up_fee;
      AppCompatTextView txtSetUpFee = ViewBindings.findChildViewById(rootView, id);
      if (txtSetUpFee == null) {
        break missingId;
      }

      id = R.id.txt_set_up_fee_label;
      AppCompatTextView txtSetUpFeeLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtSetUpFeeLabel == null) {
        break missingId;
      }

      id = R.id.txt_title;
      AppCompatTextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.txt_trial_days;
      AppCompatTextView txtTrialDays = ViewBindings.findChildViewById(rootView, id);
      if (txtTrialDays == null) {
        break missingId;
      }

      id = R.id.txt_trial_days_label;
      AppCompatTextView txtTrialDaysLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtTrialDaysLabel == null) {
        break missingId;
      }

      id = R.id.txt_wallet_coins;
      AppCompatTextView txtWalletCoins = ViewBindings.findChildViewById(rootView, id);
      if (txtWalletCoins == null) {
        break missingId;
      }

      id = R.id.txt_you_pay_label;
      AppCompatTextView txtYouPayLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtYouPayLabel == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so a root of the wrong class fails only
      // once every child id has been found.
      return new OrderDetailsBinding((RelativeLayout) rootView, btnProceed, excludingTaxes,
          frameBillingDetails, ibBack, ivCover, llAppliedCoupon, llOrderDetails, llRecurring,
          llWalletCoins, progressBilling, rlCoupons, rlCourse, rlGst, rlHandlingFee, rlMain,
          rlProgressPartPayment, rlSetUpFee, rlTrialDays, rvUpsell, binding_shimmerLayout,
          switchWallet, txtAppliedCoupon, txtApplyCodeLabel, txtCouponCodeLabel, txtCouponDiscount,
          txtCoursePrice, txtCoursePrice2, txtCoursePriceLabel, txtEachSubscriptionLabel,
          txtEachSubscriptionPrice, txtGstAmount, txtGstLabel, txtInternetHandlingFee,
          txtInternetHandlingFeeLabel, txtLogin, txtNetPay, txtOrderDetailsLabel, txtPendingWallet,
          txtRecurPeriod, txtSetUpFee, txtSetUpFeeLabel, txtTitle, txtTrialDays,
          txtTrialDaysLabel, txtWalletCoins, txtYouPayLabel);
    }
    // getResourceName turns the int id into a name of the form package:id/entry, for example
    // ending in id/txt_net_pay when that view is missing; it needs the id to exist in the app's
    // resources, which holds for these R.id constants.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException instead of returning null, which keeps the @NonNull return
    // contract; callers see the failure at bind time rather than at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
