/*
 * Binds the land_back layout's ImageView and two TextViews to typed public fields under a
 * ConstraintLayout root. inflate builds the view tree and passes its root to bind. bind looks up
 * iv_dir, tv_device and tv_new in that order and constructs the binding only when all three exist.
 * Otherwise it throws a NullPointerException with the missing id's resource name.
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

public final class LandBackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivDir;

  @NonNull
  public final TextView tvDevice;

  /**
   * tvNew is the only field here beyond the ivDir and tvDevice views that ItemDownloadDirBinding
   * also binds by the same ids.
   */
  @NonNull
  public final TextView tvNew;

  private LandBackBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivDir,
      @NonNull TextView tvDevice, @NonNull TextView tvNew) {
    this.rootView = rootView;
    this.ivDir = ivDir;
    this.tvDevice = tvDevice;
    this.tvNew = tvNew;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LandBackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LandBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; when attachToParent is true, the root is added
    // to parent below, so parent must then be non-null.
    View root = inflater.inflate(R.layout.land_back, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LandBackBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is reassigned before each lookup, so the first null result leaves it naming the view
      // that the message reports.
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

      id = R.id.tv_new;
      TextView tvNew = ViewBindings.findChildViewById(rootView, id);
      if (tvNew == null) {
        break missingId;
      }

      // Built only after all three lookups succeed; a root that is not a ConstraintLayout fails
      // this cast with ClassCastException.
      return new LandBackBinding((ConstraintLayout) rootView, ivDir, tvDevice, tvNew);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
