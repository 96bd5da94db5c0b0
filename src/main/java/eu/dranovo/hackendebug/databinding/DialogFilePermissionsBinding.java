/*
 * Wraps an inflated dialog_file_permissions view tree and keeps a typed reference to each of its
 * sixteen ID-bearing child views. An instance comes from inflate, which inflates the layout and
 * passes the root on to bind, or from bind on a tree that already exists. bind looks up every
 * child by ID and either returns a complete binding or throws, so a caller never holds an instance
 * with a missing view. getRoot hands back the same ConstraintLayout that bind was given.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogFilePermissionsBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; it is the very object passed to bind, kept under its
   * ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butCancel;

  @NonNull
  public final Button butChange;

  /**
   * Nine CheckBox fields follow, one per pairing of Group, Owner or Public with Execute, Read or
   * Write. Like every field here, each is assigned once by the constructor and never changes
   * afterwards.
   */
  @NonNull
  public final CheckBox cbGroupExecute;

  @NonNull
  public final CheckBox cbGroupRead;

  @NonNull
  public final CheckBox cbGroupWrite;

  @NonNull
  public final CheckBox cbOwnerExecute;

  @NonNull
  public final CheckBox cbOwnerRead;

  @NonNull
  public final CheckBox cbOwnerWrite;

  @NonNull
  public final CheckBox cbPublicExecute;

  @NonNull
  public final CheckBox cbPublicRead;

  @NonNull
  public final CheckBox cbPublicWrite;

  @NonNull
  public final NestedScrollView scrollPerm;

  @NonNull
  public final TextView tvGroupPermissions;

  @NonNull
  public final TextView tvOwnerPermissions;

  /**
   * Typed as EditText, unlike the tv-prefixed TextView fields, so its text can be edited; the view
   * found under this ID must be an EditText or the assignment in bind fails.
   */
  @NonNull
  public final EditText tvPermissionTitle;

  @NonNull
  public final TextView tvPublicPermissions;

  /**
   * Private, so bind is the only route to an instance; the constructor stores its arguments as
   * given and relies on bind having checked each of them for null.
   */
  private DialogFilePermissionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button butCancel, @NonNull Button butChange, @NonNull CheckBox cbGroupExecute,
      @NonNull CheckBox cbGroupRead, @NonNull CheckBox cbGroupWrite,
      @NonNull CheckBox cbOwnerExecute, @NonNull CheckBox cbOwnerRead,
      @NonNull CheckBox cbOwnerWrite, @NonNull CheckBox cbPublicExecute,
      @NonNull CheckBox cbPublicRead, @NonNull CheckBox cbPublicWrite,
      @NonNull NestedScrollView scrollPerm, @NonNull TextView tvGroupPermissions,
      @NonNull TextView tvOwnerPermissions, @NonNull EditText tvPermissionTitle,
      @NonNull TextView tvPublicPermissions) {
    this.rootView = rootView;
    this.butCancel = butCancel;
    this.butChange = butChange;
    this.cbGroupExecute = cbGroupExecute;
    this.cbGroupRead = cbGroupRead;
    this.cbGroupWrite = cbGroupWrite;
    this.cbOwnerExecute = cbOwnerExecute;
    this.cbOwnerRead = cbOwnerRead;
    this.cbOwnerWrite = cbOwnerWrite;
    this.cbPublicExecute = cbPublicExecute;
    this.cbPublicRead = cbPublicRead;
    this.cbPublicWrite = cbPublicWrite;
    this.scrollPerm = scrollPerm;
    this.tvGroupPermissions = tvGroupPermissions;
    this.tvOwnerPermissions = tvOwnerPermissions;
    this.tvPermissionTitle = tvPermissionTitle;
    this.tvPublicPermissions = tvPublicPermissions;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build layout parameters from, so the root's
   * layout_ attributes from XML are not applied and the root stays detached.
   */
  @NonNull
  public static DialogFilePermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFilePermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here even when a parent is supplied: the parent only serves to
    // build the root's layout parameters, and attaching is done on the next lines.
    View root = inflater.inflate(R.layout.dialog_file_permissions, parent, false);
    // When attachToParent is true, parent must be non-null, because it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a required view is missing the exception is raised with
    // root already added to parent.
    return bind(root);
  }

  @NonNull
  public static DialogFilePermissionsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // IDs are checked in alphabetical order and only the first missing one is reported: if both
    // butChange and scrollPerm were absent, the block is left at butChange and scrollPerm is never
    // searched for.
    missingId: {
      id = R.id.butCancel;
      // findChildViewById searches beneath rootView and returns null, rather than throwing, when
      // no view has the ID; if a view with the ID has another class, the assignment to Button
      // throws ClassCastException.
      Button butCancel = ViewBindings.findChildViewById(rootView, id);
      if (butCancel == null) {
        break missingId;
      }

      id = R.id.butChange;
      Button butChange = ViewBindings.findChildViewById(rootView, id);
      if (butChange == null) {
        break missingId;
      }

      id = R.id.cbGroupExecute;
      CheckBox cbGroupExecute = ViewBindings.findChildViewById(rootView, id);
      if (cbGroupExecute == null) {
        break missingId;
      }

      id = R.id.cbGroupRead;
      CheckBox cbGroupRead = ViewBindings.findChildViewById(rootView, id);
      if (cbGroupRead == null) {
        break missingId;
      }

      id = R.id.cbGroupWrite;
      CheckBox cbGroupWrite = ViewBindings.findChildViewById(rootView, id);
      if (cbGroupWrite == null) {
        break missingId;
      }

      id = R.id.cbOwnerExecute;
      CheckBox cbOwnerExecute = ViewBindings.findChildViewById(rootView, id);
      if (cbOwnerExecute == null) {
        break missingId;
      }

      id = R.id.cbOwnerRead;
      CheckBox cbOwnerRead = ViewBindings.findChildViewById(rootView, id);
      if (cbOwnerRead == null) {
        break missingId;
      }

      id = R.id.cbOwnerWrite;
      CheckBox cbOwnerWrite = ViewBindings.findChildViewById(rootView, id);
      if (cbOwnerWrite == null) {
        break missingId;
      }

      id = R.id.cbPublicExecute;
      CheckBox cbPublicExecute = ViewBindings.findChildViewById(rootView, id);
      if (cbPublicExecute == null) {
        break missingId;
      }

      id = R.id.cbPublicRead;
      CheckBox cbPublicRead = ViewBindings.findChildViewById(rootView, id);
      if (cbPublicRead == null) {
        break missingId;
      }

      id = R.id.cbPublicWrite;
      CheckBox cbPublicWrite = ViewBindings.findChildViewById(rootView, id);
      if (cbPublicWrite == null) {
        break missingId;
      }

      id = R.id.scrollPerm;
      NestedScrollView scrollPerm = ViewBindings.findChildViewById(rootView, id);
      if (scrollPerm == null) {
        break missingId;
      }

      id = R.id.tvGroupPermissions;
      TextView tvGroupPermissions = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupPermissions == null) {
        break missingId;
      }

      id = R.id.tvOwnerPermissions;
      TextView tvOwnerPermissions = ViewBindings.findChildViewById(rootView, id);
      if (tvOwnerPermissions == null) {
        break missingId;
      }

      id = R.id.tvPermissionTitle;
      EditText tvPermissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionTitle == null) {
        break missingId;
      }

      id = R.id.tvPublicPermissions;
      TextView tvPublicPermissions = ViewBindings.findChildViewById(rootView, id);
      if (tvPublicPermissions == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeeded; rootView itself must be a
      // ConstraintLayout or this cast throws ClassCastException.
      return new DialogFilePermissionsBinding((ConstraintLayout) rootView, butCancel, butChange,
          cbGroupExecute, cbGroupRead, cbGroupWrite, cbOwnerExecute, cbOwnerRead, cbOwnerWrite,
          cbPublicExecute, cbPublicRead, cbPublicWrite, scrollPerm, tvGroupPermissions,
          tvOwnerPermissions, tvPermissionTitle, tvPublicPermissions);
    }
    // Turns the numeric ID into its full resource name, of the form package:id/butCancel for a
    // missing butCancel, so the message names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
