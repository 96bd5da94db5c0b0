/*
 * Holds typed references to the screen server layout: a ScreenServerSurfaceView, a tap checkbox, a
 * guideline, three image buttons, a status text view and the ConstraintLayout root. inflate builds
 * R.layout.activity_screen_server and passes the root to bind. bind resolves seven required
 * children in declaration order and throws on the first absent one. A returned instance therefore
 * has every field non-null, and constraintRoot is the root itself.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;
import eu.dranovo.hackendebug.screencap.ScreenServerSurfaceView;

public final class ActivityScreenServerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ScreenServerSurfaceView camSurfaceView;

  @NonNull
  public final CheckBox cbTap;

  @NonNull
  public final ConstraintLayout constraintRoot;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageButton ibKeyboard;

  @NonNull
  public final ImageButton ibRecording;

  @NonNull
  public final ImageButton ibThumb;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances are created only by bind, once all seven lookups have succeeded.
   */
  private ActivityScreenServerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ScreenServerSurfaceView camSurfaceView, @NonNull CheckBox cbTap,
      @NonNull ConstraintLayout constraintRoot, @NonNull Guideline guideline,
      @NonNull ImageButton ibKeyboard, @NonNull ImageButton ibRecording,
      @NonNull ImageButton ibThumb, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.camSurfaceView = camSurfaceView;
    this.cbTap = cbTap;
    this.constraintRoot = constraintRoot;
    this.guideline = guideline;
    this.ibKeyboard = ibKeyboard;
    this.ibRecording = ibRecording;
    this.ibThumb = ibThumb;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScreenServerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScreenServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflation never attaches the root; any parent passed only
    // contributes layout parameters.
    View root = inflater.inflate(R.layout.activity_screen_server, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; a null parent then throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScreenServerBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.camSurfaceView;
      // findChildViewById is generic, so the result is cast to ScreenServerSurfaceView by this
      // assignment; a view with this id of another type throws ClassCastException.
      ScreenServerSurfaceView camSurfaceView = ViewBindings.findChildViewById(rootView, id);
      if (camSurfaceView == null) {
        break missingId;
      }

      id = R.id.cbTap;
      CheckBox cbTap = ViewBindings.findChildViewById(rootView, id);
      if (cbTap == null) {
        break missingId;
      }

      // Not a lookup: the root is cast directly, so constraintRoot and rootView are the same
      // object.
      ConstraintLayout constraintRoot = (ConstraintLayout) rootView;

      id = R.id.guideline;
      // Unlike most guidelines fetched by lookup, this one is checked, so a layout without it
      // makes bind fail.
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.ibKeyboard;
      ImageButton ibKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (ibKeyboard == null) {
        break missingId;
      }

      id = R.id.ibRecording;
      ImageButton ibRecording = ViewBindings.findChildViewById(rootView, id);
      if (ibRecording == null) {
        break missingId;
      }

      id = R.id.ibThumb;
      ImageButton ibThumb = ViewBindings.findChildViewById(rootView, id);
      if (ibThumb == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ActivityScreenServerBinding((ConstraintLayout) rootView, camSurfaceView, cbTap,
          constraintRoot, guideline, ibKeyboard, ibRecording, ibThumb, tvStatus);
    }
    // Example: if camSurfaceView, cbTap and guideline resolve but ibKeyboard is absent, id holds
    // R.id.ibKeyboard and the three later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
