/*
 * Holds typed references to the ten ID-bearing child views of the dialog_package_filter layout:
 * two buttons, a CheckBox, a RadioGroup with three RadioButtons, two separators and a title.
 * inflate builds the tree and passes it to bind, which looks each ID up in a fixed order. bind
 * throws on the first absent view and otherwise passes all ten to the private constructor, so
 * every public field of a returned binding refers to a real view in the tree under getRoot.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogPackageFilterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butCancel;

  @NonNull
  public final Button butOk;

  /**
   * The only CheckBox here, so its state is independent of the RadioGroup selection below.
   */
  @NonNull
  public final CheckBox cbSystemApps;

  @NonNull
  public final RadioButton radioFilterAll;

  /**
   * The three RadioButton fields are looked up beneath rootView as a whole, so bind does not check
   * that they are children of this group.
   */
  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final View radioSeparator;

  @NonNull
  public final RadioButton radioShowDisabledPackages;

  @NonNull
  public final RadioButton radioShowEnabledPackages;

  @NonNull
  public final View titleSeparator;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only caller; the constructor stores each argument as given and checks
   * none of them.
   */
  private DialogPackageFilterBinding(@NonNull ConstraintLayout rootView, @NonNull Button butCancel,
      @NonNull Button butOk, @NonNull CheckBox cbSystemApps, @NonNull RadioButton radioFilterAll,
      @NonNull RadioGroup radioGroup, @NonNull View radioSeparator,
      @NonNull RadioButton radioShowDisabledPackages,
      @NonNull RadioButton radioShowEnabledPackages, @NonNull View titleSeparator,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.butCancel = butCancel;
    this.butOk = butOk;
    this.cbSystemApps = cbSystemApps;
    this.radioFilterAll = radioFilterAll;
    this.radioGroup = radioGroup;
    this.radioSeparator = radioSeparator;
    this.radioShowDisabledPackages = radioShowDisabledPackages;
    this.radioShowEnabledPackages = radioShowEnabledPackages;
    this.titleSeparator = titleSeparator;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPackageFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPackageFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only to create layout parameters for the root; when attachToParent
    // is true, parent must not be null, because addView is then called on it.
    View root = inflater.inflate(R.layout.dialog_package_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPackageFilterBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // IDs are checked in alphabetical order, which is why radioFilterAll is looked up before
    // radioGroup; with both radioGroup and tvTitle missing, the exception would name radioGroup.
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

      id = R.id.cbSystemApps;
      CheckBox cbSystemApps = ViewBindings.findChildViewById(rootView, id);
      if (cbSystemApps == null) {
        break missingId;
      }

      // A view found under this ID but of another class than RadioButton fails at this assignment
      // with ClassCastException rather than causing a break.
      id = R.id.radioFilterAll;
      RadioButton radioFilterAll = ViewBindings.findChildViewById(rootView, id);
      if (radioFilterAll == null) {
        break missingId;
      }

      id = R.id.radioGroup;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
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

      id = R.id.radioShowEnabledPackages;
      RadioButton radioShowEnabledPackages = ViewBindings.findChildViewById(rootView, id);
      if (radioShowEnabledPackages == null) {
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

      // Reached only when all ten lookups returned non-null; the root itself must be a
      // ConstraintLayout for this cast to succeed.
      return new DialogPackageFilterBinding((ConstraintLayout) rootView, butCancel, butOk,
          cbSystemApps, radioFilterAll, radioGroup, radioSeparator, radioShowDisabledPackages,
          radioShowEnabledPackages, titleSeparator, tvTitle);
    }
    // id still holds the ID that failed, which getResourceName turns into a name such as
    // package:id/butOk for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
