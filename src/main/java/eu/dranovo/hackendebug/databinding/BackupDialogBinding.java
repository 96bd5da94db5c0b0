/*
 * Keeps typed references to the views of the backup_dialog layout, whose root is a
 * ConstraintLayout. The layout holds backup and cancel buttons, five checkboxes, a name field, a
 * search field, a package RecyclerView, two text views, three plain views and an optional
 * guideline. Both inflate overloads build the layout and end in bind, and bind can also wrap a
 * hierarchy that is already inflated. bind resolves each child by id in field order and throws a
 * NullPointerException naming the first required id it cannot find. Only the guideline may be
 * absent, so the guideline field is the only one that can be null.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class BackupDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butBackup;

  @NonNull
  public final Button butCancel;

  @NonNull
  public final CheckBox checkAll;

  @NonNull
  public final CheckBox checkApk;

  @NonNull
  public final CheckBox checkObb;

  @NonNull
  public final CheckBox checkShared;

  @NonNull
  public final CheckBox checkSystem;

  @NonNull
  public final EditText etName;

  /**
   * Null when the inflated layout has no view with this id; bind never rejects that case, so
   * callers must check it before use.
   */
  @Nullable
  public final Guideline guideline;

  @NonNull
  public final RecyclerView rvPackageList;

  @NonNull
  public final EditText searchPackage;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final View view;

  @NonNull
  public final View view2;

  @NonNull
  public final View viewBottomHorizontal;

  /**
   * Called only from bind, after every required lookup has succeeded, so all arguments except
   * guideline are non-null.
   */
  private BackupDialogBinding(@NonNull ConstraintLayout rootView, @NonNull Button butBackup,
      @NonNull Button butCancel, @NonNull CheckBox checkAll, @NonNull CheckBox checkApk,
      @NonNull CheckBox checkObb, @NonNull CheckBox checkShared, @NonNull CheckBox checkSystem,
      @NonNull EditText etName, @Nullable Guideline guideline, @NonNull RecyclerView rvPackageList,
      @NonNull EditText searchPackage, @NonNull TextView tvName, @NonNull TextView tvTitle,
      @NonNull View view, @NonNull View view2, @NonNull View viewBottomHorizontal) {
    this.rootView = rootView;
    this.butBackup = butBackup;
    this.butCancel = butCancel;
    this.checkAll = checkAll;
    this.checkApk = checkApk;
    this.checkObb = checkObb;
    this.checkShared = checkShared;
    this.checkSystem = checkSystem;
    this.etName = etName;
    this.guideline = guideline;
    this.rvPackageList = rvPackageList;
    this.searchPackage = searchPackage;
    this.tvName = tvName;
    this.tvTitle = tvTitle;
    this.view = view;
    this.view2 = view2;
    this.viewBottomHorizontal = viewBottomHorizontal;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackupDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater has no container to build the root's layout params from, and
    // the returned view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackupDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params here, and attaching happens through the
    // explicit addView. That step requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.backup_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackupDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    // Each failed check breaks out of this labeled block and skips the return. The label shares
    // its name with the String variable further down, which Java allows because labels are a
    // separate namespace.
    missingId: {
      id = R.id.but_backup;
      Button butBackup = ViewBindings.findChildViewById(rootView, id);
      if (butBackup == null) {
        break missingId;
      }

      id = R.id.butCancel;
      Button butCancel = ViewBindings.findChildViewById(rootView, id);
      if (butCancel == null) {
        break missingId;
      }

      id = R.id.check_all;
      CheckBox checkAll = ViewBindings.findChildViewById(rootView, id);
      if (checkAll == null) {
        break missingId;
      }

      id = R.id.check_apk;
      CheckBox checkApk = ViewBindings.findChildViewById(rootView, id);
      if (checkApk == null) {
        break missingId;
      }

      id = R.id.check_obb;
      CheckBox checkObb = ViewBindings.findChildViewById(rootView, id);
      if (checkObb == null) {
        break missingId;
      }

      id = R.id.check_shared;
      CheckBox checkShared = ViewBindings.findChildViewById(rootView, id);
      if (checkShared == null) {
        break missingId;
      }

      id = R.id.check_system;
      CheckBox checkSystem = ViewBindings.findChildViewById(rootView, id);
      if (checkSystem == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      // Optional: not present in every layout variant
      Guideline guideline = ViewBindings.findChildViewById(rootView, R.id.guideline);

      // The optional guideline lookup above leaves id unchanged, but this line overwrites it, so a
      // failure from here on still reports the id that actually failed.
      id = R.id.rv_package_list;
      RecyclerView rvPackageList = ViewBindings.findChildViewById(rootView, id);
      if (rvPackageList == null) {
        break missingId;
      }

      id = R.id.searchPackage;
      EditText searchPackage = ViewBindings.findChildViewById(rootView, id);
      if (searchPackage == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.view2;
      View view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      id = R.id.view_bottom_horizontal;
      View viewBottomHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (viewBottomHorizontal == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ConstraintLayout, and any other root throws
      // ClassCastException here.
      return new BackupDialogBinding((ConstraintLayout) rootView, butBackup, butCancel, checkAll,
          checkApk, checkObb, checkShared, checkSystem, etName, guideline, rvPackageList,
          searchPackage, tvName, tvTitle, view, view2, viewBottomHorizontal);
    }
    // Only the first missing id in lookup order is named: if check_obb and et_name are both
    // absent, the message names check_obb. A missing guideline never reaches this point.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
