package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

/**
 * Binds the search toolbar row: a filter field, a clear button and a share button.
 * SearchDialogBinding creates it from the view it finds under context_main_toolbar.
 */
public final class MainToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton butClearSearch;

  @NonNull
  public final LinearLayout contextMainToolbar;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageButton ibShare;

  private MainToolbarBinding(@NonNull LinearLayout rootView, @NonNull ImageButton butClearSearch,
      @NonNull LinearLayout contextMainToolbar, @NonNull EditText etSearch,
      @NonNull ImageButton ibShare) {
    this.rootView = rootView;
    this.butClearSearch = butClearSearch;
    this.contextMainToolbar = contextMainToolbar;
    this.etSearch = etSearch;
    this.ibShare = ibShare;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind gets this toolbar's root. A true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.main_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainToolbarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.but_clear_search;
      ImageButton butClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (butClearSearch == null) {
        break missingId;
      }

      // When bound from SearchDialogBinding, rootView is the view found under context_main_toolbar.
      // So this field is the root itself and not a child lookup. rootView must be a LinearLayout,
      // or the cast throws.
      LinearLayout contextMainToolbar = (LinearLayout) rootView;

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ib_share;
      ImageButton ibShare = ViewBindings.findChildViewById(rootView, id);
      if (ibShare == null) {
        break missingId;
      }

      // An instance is built only after but_clear_search, et_search and ib_share were all found,
      // in that order.
      return new MainToolbarBinding((LinearLayout) rootView, butClearSearch, contextMainToolbar,
          etSearch, ibShare);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
