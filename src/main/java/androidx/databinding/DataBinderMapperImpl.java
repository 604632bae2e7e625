package androidx.databinding;

import android.view.View;

import app.ui.binding.PaymentSummaryBinding;
import app.ui.binding.PromoCodesBinding;
import app.ui.binding.ReportBlockBindingImpl;

import com.abhinaytrader.learners.R;

/**
 * The app's data-binding mapper, as the data-binding compiler writes it (its generator needs the
 * Android Gradle plugin): DataBindingUtil creates it and asks it for the binding of each
 * data-binding layout, which the layout's root tag names.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final String[] BR_NAMES = {"_all", "viewModel"};

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    Object tag = view.getTag();
    if (layoutId != R.layout.activity_report_block && layoutId != R.layout.fragment_promo_codes
        && layoutId != R.layout.fragment_payment_summary) {
      return null;
    }
    if (tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    if (layoutId == R.layout.activity_report_block && "layout/activity_report_block_0".equals(tag)) {
      return new ReportBlockBindingImpl(component, view);
    }
    if (layoutId == R.layout.fragment_promo_codes && "layout/fragment_promo_codes_0".equals(tag)) {
      return new PromoCodesBinding(component, view);
    }
    if (layoutId == R.layout.fragment_payment_summary && "layout/fragment_payment_summary_0".equals(tag)) {
      return new PaymentSummaryBinding(component, view);
    }
    throw new IllegalArgumentException("The tag for " + view.getResources().getResourceEntryName(layoutId)
        + " is invalid. Received: " + tag);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No data-binding layout has a <merge> root.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/activity_report_block_0".equals(tag)) {
      return R.layout.activity_report_block;
    }
    if ("layout/fragment_promo_codes_0".equals(tag)) {
      return R.layout.fragment_promo_codes;
    }
    if ("layout/fragment_payment_summary_0".equals(tag)) {
      return R.layout.fragment_payment_summary;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    return id >= 0 && id < BR_NAMES.length ? BR_NAMES[id] : null;
  }
}
