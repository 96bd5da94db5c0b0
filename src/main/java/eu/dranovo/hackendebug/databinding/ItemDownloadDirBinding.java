/*
 * Binds the item_download_dir layout's ImageView and TextView to typed public fields under a
 * ConstraintLayout root. inflate creates the view tree and passes it to bind. bind finds both
 * children by id, iv_dir first and then tv_device, and builds the binding only if both are
 * present. Otherwise it throws a NullPointerException naming the missing id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ItemDownloadDirBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivDir;

  @NonNull
  public final TextView tvDevice;

  private ItemDownloadDirBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivDir,
      @NonNull TextView tvDevice) {
    this.rootView = rootView;
    this.ivDir = ivDir;
    this.tvDevice = tvDevice;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDownloadDirBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDownloadDirBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; parent supplies layout parameters, and the addView
    // below needs it non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_download_dir, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDownloadDirBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.iv_dir;
      ImageView ivDir = ViewBindings.findChildViewById(rootView, id);
      if (ivDir == null) {
        break missingId;
      }

      id = R.id.tv_device;
      TextView tvDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvDevice == null) {
        break missingId;
      }

      // Reached only when both children were found; the root must be a ConstraintLayout, or this
      // cast throws ClassCastException.
      return new ItemDownloadDirBinding((ConstraintLayout) rootView, ivDir, tvDevice);
    }
    // id still holds the lookup that failed. If iv_dir is absent, tv_device is never searched for
    // and iv_dir is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
