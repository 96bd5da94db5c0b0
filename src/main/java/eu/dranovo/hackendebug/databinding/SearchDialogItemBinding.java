/*
 * Wraps a search result row whose layout consists of a single TextView. bind uses the root itself
 * as tvPackageItem instead of searching for a child, so both fields refer to the same object.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import eu.dranovo.hackendebug.R;

public final class SearchDialogItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvPackageItem;

  private SearchDialogItemBinding(@NonNull TextView rootView, @NonNull TextView tvPackageItem) {
    this.rootView = rootView;
    this.tvPackageItem = tvPackageItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchDialogItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchDialogItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated TextView itself because attachToRoot is false. With attachToParent
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.search_dialog_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchDialogItemBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at runtime, so a caller can still pass null. This check turns that
    // case into an immediate NullPointerException labelled rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Casts the root directly because it is itself the row's only view. A root that is not a
    // TextView throws ClassCastException.
    TextView tvPackageItem = (TextView) rootView;
    return new SearchDialogItemBinding((TextView) rootView, tvPackageItem);
  }
}
