/*
 * Binds the views of the file_manager_fragment layout to typed public fields, so callers use them
 * directly instead of calling findViewById. Either inflate overload builds the view tree and
 * passes its root to bind. bind looks up each required child by resource id in a fixed order and
 * then constructs the binding through the private constructor. If any child is missing, no binding
 * is created and a NullPointerException names the missing id. The root must be a ConstraintLayout.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class FileManagerFragmentBinding implements ViewBinding {
  /**
   * Kept private and reachable only through getRoot. Callers get the root already typed as the
   * ConstraintLayout that bind cast it to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AutoCompleteTextView atvPath;

  @NonNull
  public final ConstraintLayout constrainedToolbar;

  @NonNull
  public final ImageButton ibBookmark;

  @NonNull
  public final ImageButton ibRoot;

  @NonNull
  public final ImageButton ibUp;

  @NonNull
  public final RecyclerView rvFileList;

  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  @NonNull
  public final View viewShadow;

  private FileManagerFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull AutoCompleteTextView atvPath, @NonNull ConstraintLayout constrainedToolbar,
      @NonNull ImageButton ibBookmark, @NonNull ImageButton ibRoot, @NonNull ImageButton ibUp,
      @NonNull RecyclerView rvFileList, @NonNull SwipeRefreshLayout swiperefresh,
      @NonNull View viewShadow) {
    this.rootView = rootView;
    this.atvPath = atvPath;
    this.constrainedToolbar = constrainedToolbar;
    this.ibBookmark = ibBookmark;
    this.ibRoot = ibRoot;
    this.ibUp = ibUp;
    this.rvFileList = rvFileList;
    this.swiperefresh = swiperefresh;
    this.viewShadow = viewShadow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent container, so the root gets no layout parameters from a parent and is
   * not attached; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FileManagerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileManagerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, and the parent is passed only so the root's layout parameters
    // are created from it. Attaching happens separately below, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.file_manager_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileManagerFragmentBinding bind(@NonNull View rootView) {
    // Before each lookup, id is set to the id about to be searched. When a break leaves the block,
    // id still names the view that was not found, and the message below uses it.
    int id;
    missingId: {
      // Lookups search the descendants of rootView and stop at the first one that is absent; views
      // later in the list are then never searched for.
      id = R.id.atv_path;
      AutoCompleteTextView atvPath = ViewBindings.findChildViewById(rootView, id);
      if (atvPath == null) {
        break missingId;
      }

      id = R.id.constrained_toolbar;
      ConstraintLayout constrainedToolbar = ViewBindings.findChildViewById(rootView, id);
      if (constrainedToolbar == null) {
        break missingId;
      }

      id = R.id.ib_bookmark;
      ImageButton ibBookmark = ViewBindings.findChildViewById(rootView, id);
      if (ibBookmark == null) {
        break missingId;
      }

      id = R.id.ib_root;
      ImageButton ibRoot = ViewBindings.findChildViewById(rootView, id);
      if (ibRoot == null) {
        break missingId;
      }

      id = R.id.ib_up;
      ImageButton ibUp = ViewBindings.findChildViewById(rootView, id);
      if (ibUp == null) {
        break missingId;
      }

      id = R.id.rv_file_list;
      RecyclerView rvFileList = ViewBindings.findChildViewById(rootView, id);
      if (rvFileList == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      SwipeRefreshLayout swiperefresh = ViewBindings.findChildViewById(rootView, id);
      if (swiperefresh == null) {
        break missingId;
      }

      id = R.id.view_shadow;
      View viewShadow = ViewBindings.findChildViewById(rootView, id);
      if (viewShadow == null) {
        break missingId;
      }

      // Runs only after all eight lookups have succeeded. The root itself must be a
      // ConstraintLayout; any other type fails here with ClassCastException rather than the
      // missing-view exception.
      return new FileManagerFragmentBinding((ConstraintLayout) rootView, atvPath,
          constrainedToolbar, ibBookmark, ibRoot, ibUp, rvFileList, swiperefresh, viewShadow);
    }
    // Reached only through a break. Example: if swiperefresh is absent, id equals
    // R.id.swiperefresh, and the message ends with its full name in package:id/swiperefresh form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
