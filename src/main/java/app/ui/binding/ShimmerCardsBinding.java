/*
 * Wraps an included shimmer placeholder that holds four card layouts, each bound through
 * CardBinding. bind finds each card by id, stops with a NullPointerException naming the first id
 * that is missing, and otherwise returns an instance whose fields are all non-null. There is no
 * inflate method; instances come only from bind, as in OrderDetailsBinding.bind, which passes the
 * included root.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;

import com.abhinaytrader.learners.R;
import com.facebook.shimmer.ShimmerFrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShimmerCardsBinding implements ViewBinding {
  @NonNull
  private final ShimmerFrameLayout rootView;

  @NonNull
  public final CardBinding card1;

  @NonNull
  public final CardBinding card2;

  @NonNull
  public final CardBinding card3;

  @NonNull
  public final CardBinding card4;

  /**
   * Same object as rootView: both come from casting the view that was passed to bind.
   */
  @NonNull
  public final ShimmerFrameLayout shimmerLayout;

  private ShimmerCardsBinding(@NonNull ShimmerFrameLayout rootView, @NonNull CardBinding card1,
      @NonNull CardBinding card2, @NonNull CardBinding card3, @NonNull CardBinding card4,
      @NonNull ShimmerFrameLayout shimmerLayout) {
    this.rootView = rootView;
    this.card1 = card1;
    this.card2 = card2;
    this.card3 = card3;
    this.card4 = card4;
    this.shimmerLayout = shimmerLayout;
  }

  @Override
  @NonNull
  public ShimmerFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShimmerCardsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be named in the exception.
    int id;
    // Lookups run from card_1 to card_4 in order; if card_3 is missing, the bindings for card_1
    // and card_2 are already built and are dropped when the exception is thrown.
    missingId: {
      id = R.id.card_1;
      View card1 = ViewBindings.findChildViewById(rootView, id);
      if (card1 == null) {
        break missingId;
      }
      CardBinding binding_card1 = CardBinding.bind(card1);

      id = R.id.card_2;
      View card2 = ViewBindings.findChildViewById(rootView, id);
      if (card2 == null) {
        break missingId;
      }
      CardBinding binding_card2 = CardBinding.bind(card2);

      id = R.id.card_3;
      View card3 = ViewBindings.findChildViewById(rootView, id);
      if (card3 == null) {
        break missingId;
      }
      CardBinding binding_card3 = CardBinding.bind(card3);

      id = R.id.card_4;
      View card4 = ViewBindings.findChildViewById(rootView, id);
      if (card4 == null) {
        break missingId;
      }
      CardBinding binding_card4 = CardBinding.bind(card4);

      // rootView must be a ShimmerFrameLayout, or this cast throws ClassCastException after all
      // four cards have been bound.
      ShimmerFrameLayout shimmerLayout = (ShimmerFrameLayout) rootView;

      return new ShimmerCardsBinding((ShimmerFrameLayout) rootView, binding_card1, binding_card2,
          binding_card3, binding_card4, shimmerLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
