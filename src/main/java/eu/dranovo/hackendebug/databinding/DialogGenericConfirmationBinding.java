/*
 * Binds the dialog_generic_confirmation layout to five typed view fields plus its ConstraintLayout
 * root. inflate creates the view tree and passes it to bind; bind fetches butNo, butYes,
 * separator, tvDisclaimerMsg and tvTitle by ID and throws on the first one absent, so a returned
 * binding always has all five set.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogGenericConfirmationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butNo;

  @NonNull
  public final Button butYes;

  /**
   * Held as a plain View, so any view class with this ID passes the lookup in bind.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvDisclaimerMsg;

  @NonNull
  public final TextView tvTitle;

  private DialogGenericConfirmationBinding(@NonNull ConstraintLayout rootView, @NonNull Button butNo,
      @NonNull Button butYes, @NonNull View separator, @NonNull TextView tvDisclaimerMsg,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.butNo = butNo;
    this.butYes = butYes;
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
  public static DialogGenericConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGenericConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only so it can build layout parameters; attaching is
    // left to the explicit addView below, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_generic_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGenericConfirmationBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // Lookups run in alphabetical ID order, so with both butYes and tvTitle missing the exception
    // names butYes.
    missingId: {
      id = R.id.butNo;
      Button butNo = ViewBindings.findChildViewById(rootView, id);
      if (butNo == null) {
        break missingId;
      }

      id = R.id.butYes;
      Button butYes = ViewBindings.findChildViewById(rootView, id);
      if (butYes == null) {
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

      // All five views were found; the cast requires the root of the layout to be a
      // ConstraintLayout.
      return new DialogGenericConfirmationBinding((ConstraintLayout) rootView, butNo, butYes,
          separator, tvDisclaimerMsg, tvTitle);
    }
    // Converts the ID stored in id into a name such as package:id/tvTitle for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
