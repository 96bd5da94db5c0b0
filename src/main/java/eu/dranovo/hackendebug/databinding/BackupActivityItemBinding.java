/*
 * Keeps typed references to the views of the backup_activity_item layout: a FrameLayout root
 * holding two image buttons, four text views and a separator. Both inflate overloads build the
 * layout and then call bind, and callers that already hold the hierarchy can call bind directly.
 * bind looks up each child by id and passes them to the private constructor, so every public field
 * is non-null once an instance exists.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class BackupActivityItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton ibRemove;

  @NonNull
  public final ImageButton ibShare;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvModified;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSize;

  @NonNull
  public final View viewSeparator;

  /**
   * Only bind calls this, and only after all seven lookups have succeeded.
   */
  private BackupActivityItemBinding(@NonNull FrameLayout rootView, @NonNull ImageButton ibRemove,
      @NonNull ImageButton ibShare, @NonNull TextView tvError, @NonNull TextView tvModified,
      @NonNull TextView tvName, @NonNull TextView tvSize, @NonNull View viewSeparator) {
    this.rootView = rootView;
    this.ibRemove = ibRemove;
    this.ibShare = ibShare;
    this.tvError = tvError;
    this.tvModified = tvModified;
    this.tvName = tvName;
    this.tvSize = tvSize;
    this.viewSeparator = viewSeparator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackupActivityItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackupActivityItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater create the root's layout params from parent
    // without attaching it, so root is the item itself and not parent. When attachToParent is
    // true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.backup_activity_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackupActivityItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the failed id, which
    // skips the return. The label and the String variable below share a name, but Java keeps
    // labels and variables in separate namespaces.
    missingId: {
      id = R.id.ib_remove;
      ImageButton ibRemove = ViewBindings.findChildViewById(rootView, id);
      if (ibRemove == null) {
        break missingId;
      }

      id = R.id.ib_share;
      ImageButton ibShare = ViewBindings.findChildViewById(rootView, id);
      if (ibShare == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tv_modified;
      TextView tvModified = ViewBindings.findChildViewById(rootView, id);
      if (tvModified == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_size;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      id = R.id.view_separator;
      View viewSeparator = ViewBindings.findChildViewById(rootView, id);
      if (viewSeparator == null) {
        break missingId;
      }

      // The cast needs the layout root to be a FrameLayout, and any other root type throws
      // ClassCastException here.
      return new BackupActivityItemBinding((FrameLayout) rootView, ibRemove, ibShare, tvError,
          tvModified, tvName, tvSize, viewSeparator);
    }
    // Lookups run in field order, so only the first missing view is reported: if tv_error and
    // tv_name are both absent, the message names tv_error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
