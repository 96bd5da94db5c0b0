/*
 * Keeps typed references to the views of the backup_item layout: a FrameLayout root with three
 * image buttons, six text views and a separator. Both inflate overloads inflate the layout and
 * hand it to bind, and bind can also wrap a hierarchy that is already inflated. bind resolves the
 * children in field order and passes them to the private constructor. The first id it cannot find
 * ends the process with a NullPointerException naming that id, so an instance exists only when all
 * ten views were found.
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

public final class BackupItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton ibLaunch;

  @NonNull
  public final ImageButton ibRemove;

  @NonNull
  public final ImageButton ibShare;

  @NonNull
  public final TextView tvCompressionEncryption;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvModified;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSize;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final View viewSeparator;

  /**
   * Reached only from bind once every lookup has returned a view, so no argument here is null.
   */
  private BackupItemBinding(@NonNull FrameLayout rootView, @NonNull ImageButton ibLaunch,
      @NonNull ImageButton ibRemove, @NonNull ImageButton ibShare,
      @NonNull TextView tvCompressionEncryption, @NonNull TextView tvError,
      @NonNull TextView tvModified, @NonNull TextView tvName, @NonNull TextView tvSize,
      @NonNull TextView tvVersion, @NonNull View viewSeparator) {
    this.rootView = rootView;
    this.ibLaunch = ibLaunch;
    this.ibRemove = ibRemove;
    this.ibShare = ibShare;
    this.tvCompressionEncryption = tvCompressionEncryption;
    this.tvError = tvError;
    this.tvModified = tvModified;
    this.tvName = tvName;
    this.tvSize = tvSize;
    this.tvVersion = tvVersion;
    this.viewSeparator = viewSeparator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackupItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater create the root's layout params from parent
    // while returning the item root itself. Attaching is left to the addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.backup_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackupItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    // A failed check breaks out of this labeled block with id still set to the failed id,
    // bypassing the return. The label and the later String variable share a name, which Java
    // allows because they live in separate namespaces.
    missingId: {
      id = R.id.ib_launch;
      ImageButton ibLaunch = ViewBindings.findChildViewById(rootView, id);
      if (ibLaunch == null) {
        break missingId;
      }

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

      id = R.id.tv_compression_encryption;
      TextView tvCompressionEncryption = ViewBindings.findChildViewById(rootView, id);
      if (tvCompressionEncryption == null) {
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

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.view_separator;
      View viewSeparator = ViewBindings.findChildViewById(rootView, id);
      if (viewSeparator == null) {
        break missingId;
      }

      // The cast needs a FrameLayout root, and any other root type throws ClassCastException
      // instead of the missing-view exception.
      return new BackupItemBinding((FrameLayout) rootView, ibLaunch, ibRemove, ibShare,
          tvCompressionEncryption, tvError, tvModified, tvName, tvSize, tvVersion, viewSeparator);
    }
    // Checks run from ib_launch to view_separator, so only the earliest missing view is named: if
    // tv_size and tv_version are both absent, the message names tv_size.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
