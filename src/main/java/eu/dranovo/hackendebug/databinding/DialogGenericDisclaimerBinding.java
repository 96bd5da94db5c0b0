/*
 * Binds the dialog_generic_disclaimer layout, exposing its agree button, a CheckBox, a separator
 * and two TextViews as final fields. inflate builds the tree and delegates to bind, which checks
 * each ID in turn and either constructs the binding with every view present or throws a
 * NullPointerException naming the first view it could not find.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogGenericDisclaimerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butAgree;

  /**
   * A CheckBox, so callers read its checked state directly from this field; the view under this ID
   * must be a CheckBox or bind fails on assignment.
   */
  @NonNull
  public final CheckBox cbDoNotShowAgain;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvDisclaimerMsg;

  @NonNull
  public final TextView tvTitle;

  private DialogGenericDisclaimerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button butAgree, @NonNull CheckBox cbDoNotShowAgain, @NonNull View separator,
      @NonNull TextView tvDisclaimerMsg, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.butAgree = butAgree;
    this.cbDoNotShowAgain = cbDoNotShowAgain;
    this.separator = separator;
    this.tvDisclaimerMsg = tvDisclaimerMsg;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGenericDisclaimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGenericDisclaimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root take layout parameters from that
    // parent; when attachToParent is true, parent must not be null, since addView is called on it.
    View root = inflater.inflate(R.layout.dialog_generic_disclaimer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGenericDisclaimerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // The order of the checks fixes which ID is reported when several are absent: butAgree is
    // tried first, tvTitle last.
    missingId: {
      id = R.id.butAgree;
      Button butAgree = ViewBindings.findChildViewById(rootView, id);
      if (butAgree == null) {
        break missingId;
      }

      id = R.id.cbDoNotShowAgain;
      CheckBox cbDoNotShowAgain = ViewBindings.findChildViewById(rootView, id);
      if (cbDoNotShowAgain == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.tvDisclaimerMsg;
      TextView tvDisclaimerMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimerMsg == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only reached with all five lookups non-null; rootView has to be a ConstraintLayout for
      // this cast to succeed.
      return new DialogGenericDisclaimerBinding((ConstraintLayout) rootView, butAgree,
          cbDoNotShowAgain, separator, tvDisclaimerMsg, tvTitle);
    }
    // getResourceName yields the full name of the missing ID, such as package:id/cbDoNotShowAgain,
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
