/*
 * Binds the dialog_msg_disclaimer layout to a button, a ScrollView and two TextViews held
 * alongside the ConstraintLayout root. inflate builds the tree and hands it to bind, which
 * resolves all four IDs and returns a complete binding, or throws a NullPointerException naming
 * the first one missing.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogMsgDisclaimerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butUnderstand;

  /**
   * A framework ScrollView, not the AndroidX NestedScrollView used elsewhere, so the view under
   * this ID must be a ScrollView for bind to succeed.
   */
  @NonNull
  public final ScrollView scrollView5;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvTitle;

  private DialogMsgDisclaimerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button butUnderstand, @NonNull ScrollView scrollView5, @NonNull TextView tvMsg,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.butUnderstand = butUnderstand;
    this.scrollView5 = scrollView5;
    this.tvMsg = tvMsg;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMsgDisclaimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMsgDisclaimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent while passing false lets the root take layout parameters from parent
    // without being added yet; a non-null parent is required when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_msg_disclaimer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMsgDisclaimerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // Lookups go in alphabetical ID order, so if both scrollView5 and tvMsg were missing,
    // scrollView5 would be reported.
    missingId: {
      id = R.id.butUnderstand;
      Button butUnderstand = ViewBindings.findChildViewById(rootView, id);
      if (butUnderstand == null) {
        break missingId;
      }

      id = R.id.scrollView5;
      ScrollView scrollView5 = ViewBindings.findChildViewById(rootView, id);
      if (scrollView5 == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // All four views were found; rootView must be a ConstraintLayout or this cast throws.
      return new DialogMsgDisclaimerBinding((ConstraintLayout) rootView, butUnderstand, scrollView5,
          tvMsg, tvTitle);
    }
    // The resource name, of the form package:id/tvMsg, makes the exception message identify the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
