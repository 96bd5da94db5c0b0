/*
 * Binds the views of the file_manager_item layout, one row of a file list, to typed public fields.
 * inflate creates the row and hands its root to bind. bind resolves each required child by id in a
 * fixed order, and only when every lookup succeeds does it call the private constructor. A missing
 * child makes bind throw a NullPointerException that carries the id's resource name. The row root
 * is cast to ConstraintLayout.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class FileManagerItemBinding implements ViewBinding {
  /**
   * Private so that getRoot is the only access path, and that path returns the root as a
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public view field is final and is set once, by the constructor that bind calls. Each
   * field therefore refers to the same view object for the binding's whole lifetime.
   */
  @NonNull
  public final ImageButton ib3dot;

  @NonNull
  public final ImageButton ibPull;

  @NonNull
  public final ImageButton ibRemove;

  @NonNull
  public final ImageView ivTypeImg;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvModified;

  @NonNull
  public final TextView tvOwner;

  @NonNull
  public final TextView tvPermissions;

  @NonNull
  public final View viewSeparator;

  private FileManagerItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton ib3dot,
      @NonNull ImageButton ibPull, @NonNull ImageButton ibRemove, @NonNull ImageView ivTypeImg,
      @NonNull TextView tvFileName, @NonNull TextView tvModified, @NonNull TextView tvOwner,
      @NonNull TextView tvPermissions, @NonNull View viewSeparator) {
    this.rootView = rootView;
    this.ib3dot = ib3dot;
    this.ibPull = ibPull;
    this.ibRemove = ibRemove;
    this.ivTypeImg = ivTypeImg;
    this.tvFileName = tvFileName;
    this.tvModified = tvModified;
    this.tvOwner = tvOwner;
    this.tvPermissions = tvPermissions;
    this.viewSeparator = viewSeparator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent container. The row gets default layout parameters and is left
   * detached.
   */
  @NonNull
  public static FileManagerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileManagerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while never letting the inflater attach gives the row layout parameters that
    // suit the parent. The explicit addView below does the attaching, and it needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.file_manager_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileManagerItemBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so that after a break it identifies exactly the view
    // that was missing.
    int id;
    missingId: {
      // The labeled block lets every failed lookup break out to the single throw after it. This
      // keeps the construction at the end of the block unreachable unless all nine views were
      // found.
      id = R.id.ib_3dot;
      ImageButton ib3dot = ViewBindings.findChildViewById(rootView, id);
      if (ib3dot == null) {
        break missingId;
      }

      id = R.id.ib_pull;
      ImageButton ibPull = ViewBindings.findChildViewById(rootView, id);
      if (ibPull == null) {
        break missingId;
      }

      id = R.id.ib_remove;
      ImageButton ibRemove = ViewBindings.findChildViewById(rootView, id);
      if (ibRemove == null) {
        break missingId;
      }

      id = R.id.iv_type_img;
      ImageView ivTypeImg = ViewBindings.findChildViewById(rootView, id);
      if (ivTypeImg == null) {
        break missingId;
      }

      id = R.id.tv_file_name;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tv_modified;
      TextView tvModified = ViewBindings.findChildViewById(rootView, id);
      if (tvModified == null) {
        break missingId;
      }

      id = R.id.tv_owner;
      TextView tvOwner = ViewBindings.findChildViewById(rootView, id);
      if (tvOwner == null) {
        break missingId;
      }

      id = R.id.tv_permissions;
      TextView tvPermissions = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissions == null) {
        break missingId;
      }

      id = R.id.view_separator;
      View viewSeparator = ViewBindings.findChildViewById(rootView, id);
      if (viewSeparator == null) {
        break missingId;
      }

      // The row root itself is cast, not looked up; a root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new FileManagerItemBinding((ConstraintLayout) rootView, ib3dot, ibPull, ibRemove,
          ivTypeImg, tvFileName, tvModified, tvOwner, tvPermissions, viewSeparator);
    }
    // Example: with no tv_owner in the layout, the tv_modified lookup succeeds, the tv_owner
    // lookup returns null, id stays R.id.tv_owner, and its full resource name ends the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
