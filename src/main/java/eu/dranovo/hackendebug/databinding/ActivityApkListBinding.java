/*
 * Holds typed references to the views of the apk list screen: a toolbar, a choose-destination
 * button, a recycler view and the ConstraintLayout root. Both inflate overloads build the tree
 * from R.layout.activity_apk_list and pass its root to bind. bind looks up each required child and
 * either returns a filled instance or throws. Callers inflate once, reach the views through the
 * public fields, and pass getRoot to the activity as its content.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ActivityApkListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Toolbar apkListToolbar;

  @NonNull
  public final Button butChooseDest;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final RecyclerView rvApkList;

  /**
   * Private, so an instance only comes from bind, after every required child has been found
   * non-null.
   */
  private ActivityApkListBinding(@NonNull ConstraintLayout rootView, @NonNull Toolbar apkListToolbar,
      @NonNull Button butChooseDest, @NonNull ConstraintLayout rootLayout,
      @NonNull RecyclerView rvApkList) {
    this.rootView = rootView;
    this.apkListToolbar = apkListToolbar;
    this.butChooseDest = butChooseDest;
    this.rootLayout = rootLayout;
    this.rvApkList = rvApkList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityApkListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityApkListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given, so the parent only supplies
    // layout parameters; attaching is done separately below and only on request.
    View root = inflater.inflate(R.layout.activity_apk_list, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here, before bind
      // runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityApkListBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.apkListToolbar;
      Toolbar apkListToolbar = ViewBindings.findChildViewById(rootView, id);
      if (apkListToolbar == null) {
        break missingId;
      }

      id = R.id.butChooseDest;
      Button butChooseDest = ViewBindings.findChildViewById(rootView, id);
      if (butChooseDest == null) {
        break missingId;
      }

      // No lookup here: the root itself is cast, so rootLayout and rootView are the same object,
      // and a root that is not a ConstraintLayout fails with ClassCastException.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.rvApkList;
      RecyclerView rvApkList = ViewBindings.findChildViewById(rootView, id);
      if (rvApkList == null) {
        break missingId;
      }

      return new ActivityApkListBinding((ConstraintLayout) rootView, apkListToolbar,
          butChooseDest, rootLayout, rvApkList);
    }
    // Example: if apkListToolbar is found but butChooseDest is not, id still holds
    // R.id.butChooseDest and rvApkList is never looked up. The message then ends with that id's
    // name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
