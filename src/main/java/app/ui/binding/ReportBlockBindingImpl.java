/*
 * Builds a ReportBlockBinding for the report screen by finding its views with mapBindings and
 * passing them to the superclass constructor, which holds the typed fields. Since nothing is
 * bound, the dirty flag only records whether the first pass has run.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.abhinaytrader.learners.R;
import com.google.android.material.button.MaterialButton;

/**
 * The binding of R.layout.activity_report_block, as the data-binding compiler writes it. The
 * layout has no variables or expressions, so binding only maps its views.
 */
public class ReportBlockBindingImpl extends ReportBlockBinding {
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.back_button, 1);
    sViewsWithIds.put(R.id.title_text, 2);
    sViewsWithIds.put(R.id.subtitle_text, 3);
    sViewsWithIds.put(R.id.recycler_view, 4);
    sViewsWithIds.put(R.id.primary_button, 5);
  }

  private long mDirtyFlags = 0xffffffffffffffffL;

  public ReportBlockBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 6 slots: the root at 0 and the five mapped ids at 1 through 5.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
  }

  private ReportBlockBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The superclass takes the views in its own parameter order, not slot order: primary button
    // (slot 5), back button (1), list (4), title (2), then subtitle (3).
    super(bindingComponent, root, 0, (MaterialButton) bindings[5], (AppCompatImageButton) bindings[1],
        (RecyclerView) bindings[4], (AppCompatTextView) bindings[2], (AppCompatTextView) bindings[3]);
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
    // Accepts any id, known or not, and stores nothing.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      // Clearing the flag is all a pass does, so hasPendingBindings turns false after the first
      // frame.
      mDirtyFlags = 0;
    }
  }
}
