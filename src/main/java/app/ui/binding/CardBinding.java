package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binds R.layout.card, one placeholder card of the shimmer. The layout has no views with ids, so
 * the binding holds only its root.
 */
public final class CardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private CardBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CardBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new CardBinding(rootView);
  }
}
