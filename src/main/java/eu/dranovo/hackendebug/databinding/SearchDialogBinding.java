/*
 * Holds references to the search dialog's views: a ConstraintLayout root, an included toolbar, a
 * RecyclerView list and a title text. bind checks the toolbar first and passes its view to
 * MainToolbarBinding.bind, storing the resulting binding instead of the raw view. It then finds
 * the list and the title. A missing id throws a NullPointerException naming the first absent one.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class SearchDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Stored as a nested binding, so the toolbar's own views are reached through this field rather
   * than through the outer root.
   */
  @NonNull
  public final MainToolbarBinding contextMainToolbar;

  @NonNull
  public final RecyclerView rvSearchList;

  @NonNull
  public final TextView tvTitle;

  private SearchDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MainToolbarBinding contextMainToolbar, @NonNull RecyclerView rvSearchList,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.contextMainToolbar = contextMainToolbar;
    this.rvSearchList = rvSearchList;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout root and parent only supplies
    // layout params. Attaching happens in the addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.search_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.context_main_toolbar;
      // Looked up as a plain View because the included layout is handed on to
      // MainToolbarBinding.bind rather than stored directly.
      View contextMainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (contextMainToolbar == null) {
        break missingId;
      }
      // This runs before rv_search_list and tvTitle are looked up, so anything thrown by this call
      // surfaces before those later ids are checked.
      MainToolbarBinding binding_contextMainToolbar = MainToolbarBinding.bind(contextMainToolbar);

      id = R.id.rv_search_list;
      RecyclerView rvSearchList = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchList == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded. The cast requires the root of the layout to
      // be a ConstraintLayout.
      return new SearchDialogBinding((ConstraintLayout) rootView, binding_contextMainToolbar,
          rvSearchList, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
