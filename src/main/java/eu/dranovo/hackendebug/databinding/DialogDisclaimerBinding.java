/*
 * Binds the disclaimer dialog layout, which has a title, a message, a checkbox, a share button and
 * a separator, to typed final fields. Inflation produces a detached root, optionally adds it to
 * the parent, and passes it to bind. Bind resolves the five children in a fixed order and then
 * builds the wrapper, or throws naming the first child that is missing.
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

public final class DialogDisclaimerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butShare;

  /**
   * Only the checkbox view is held here; nothing in this class reads or stores its checked state.
   */
  @NonNull
  public final CheckBox cbDoNotShowAgain;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvDisclaimerMsg;

  @NonNull
  public final TextView tvTitle;

  private DialogDisclaimerBinding(@NonNull ConstraintLayout rootView, @NonNull Button butShare,
      @NonNull CheckBox cbDoNotShowAgain, @NonNull View separator,
      @NonNull TextView tvDisclaimerMsg, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.butShare = butShare;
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
  public static DialogDisclaimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDisclaimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params here; the flag decides attachment below.
    View root = inflater.inflate(R.layout.dialog_disclaimer, parent, false);
    if (attachToParent) {
      // attachToParent must be false if parent is null, since this call would otherwise throw a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDisclaimerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups stop at the first null. For example, a missing separator leaves id at
    // R.id.separator, and tvDisclaimerMsg and tvTitle are never searched.
    missingId: {
      id = R.id.butShare;
      Button butShare = ViewBindings.findChildViewById(rootView, id);
      if (butShare == null) {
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

      // A root that is not a ConstraintLayout throws ClassCastException at this cast.
      return new DialogDisclaimerBinding((ConstraintLayout) rootView, butShare, cbDoNotShowAgain,
          separator, tvDisclaimerMsg, tvTitle);
    }
    // The exception carries the resource name of the id stored just before the failing lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
