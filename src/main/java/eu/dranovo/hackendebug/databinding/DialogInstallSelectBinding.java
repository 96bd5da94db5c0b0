/*
 * Gives typed access to the nine ID-bearing child views of the dialog_install_select layout: two
 * buttons, a RadioGroup with three RadioButtons, two separator views and a title. Callers go
 * through inflate, which builds the tree and calls bind, or call bind on a tree they already have.
 * bind resolves each ID in a fixed order and stops at the first one missing, throwing; otherwise
 * it passes all nine views to the private constructor, so no field of a returned binding is null.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogInstallSelectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butCancel;

  @NonNull
  public final Button butOk;

  /**
   * The group and its three RadioButtons are separate fields; bind checks only that each ID exists
   * and has the declared type, not that the buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final RadioButton radioSelectApkFile;

  @NonNull
  public final RadioButton radioSelectFromApps;

  /**
   * radioSeparator and titleSeparator are plain Views, so their lookups accept a view of any
   * class.
   */
  @NonNull
  public final View radioSeparator;

  @NonNull
  public final RadioButton radioShowDisabledPackages;

  @NonNull
  public final View titleSeparator;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind is the only caller and the only place the non-null contract of these arguments
   * is checked.
   */
  private DialogInstallSelectBinding(@NonNull ConstraintLayout rootView, @NonNull Button butCancel,
      @NonNull Button butOk, @NonNull RadioGroup radioGroup,
      @NonNull RadioButton radioSelectApkFile, @NonNull RadioButton radioSelectFromApps,
      @NonNull View radioSeparator, @NonNull RadioButton radioShowDisabledPackages,
      @NonNull View titleSeparator, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.butCancel = butCancel;
    this.butOk = butOk;
    this.radioGroup = radioGroup;
    this.radioSelectApkFile = radioSelectApkFile;
    this.radioSelectFromApps = radioSelectFromApps;
    this.radioSeparator = radioSeparator;
    this.radioShowDisabledPackages = radioShowDisabledPackages;
    this.titleSeparator = titleSeparator;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInstallSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInstallSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only serves to build the root's layout parameters; adding to it happens
    // below and requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_install_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInstallSelectBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // IDs are tried alphabetically from butCancel to tvTitle; with radioSelectFromApps and
    // titleSeparator both missing, the exception names radioSelectFromApps, as the block is left
    // there.
    missingId: {
      id = R.id.butCancel;
      Button butCancel = ViewBindings.findChildViewById(rootView, id);
      if (butCancel == null) {
        break missingId;
      }

      id = R.id.butOk;
      Button butOk = ViewBindings.findChildViewById(rootView, id);
      if (butOk == null) {
        break missingId;
      }

      id = R.id.radioGroup;
      // findChildViewById returns null when the ID is absent under rootView, which is what
      // triggers the break; a view of the wrong class instead fails at this assignment with
      // ClassCastException.
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.radioSelectApkFile;
      RadioButton radioSelectApkFile = ViewBindings.findChildViewById(rootView, id);
      if (radioSelectApkFile == null) {
        break missingId;
      }

      id = R.id.radioSelectFromApps;
      RadioButton radioSelectFromApps = ViewBindings.findChildViewById(rootView, id);
      if (radioSelectFromApps == null) {
        break missingId;
      }

      id = R.id.radioSeparator;
      View radioSeparator = ViewBindings.findChildViewById(rootView, id);
      if (radioSeparator == null) {
        break missingId;
      }

      id = R.id.radioShowDisabledPackages;
      RadioButton radioShowDisabledPackages = ViewBindings.findChildViewById(rootView, id);
      if (radioShowDisabledPackages == null) {
        break missingId;
      }

      id = R.id.titleSeparator;
      View titleSeparator = ViewBindings.findChildViewById(rootView, id);
      if (titleSeparator == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Every lookup succeeded; this cast requires rootView to be a ConstraintLayout.
      return new DialogInstallSelectBinding((ConstraintLayout) rootView, butCancel, butOk,
          radioGroup, radioSelectApkFile, radioSelectFromApps, radioSeparator,
          radioShowDisabledPackages, titleSeparator, tvTitle);
    }
    // Maps the numeric ID left in id to a name of the form package:id/radioGroup so the exception
    // says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
