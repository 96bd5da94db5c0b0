/*
 * Wraps the inflated confirmation dialog layout so callers get its message text and two buttons as
 * typed fields. Both inflate overloads build the view tree and hand its root to bind, which looks
 * up each required child and either returns the wrapper or throws.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogConfirmationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button butNo;

  @NonNull
  public final Button butYes;

  @NonNull
  public final TextView tvConfirmDialogMsg;

  private DialogConfirmationBinding(@NonNull LinearLayout rootView, @NonNull Button butNo,
      @NonNull Button butYes, @NonNull TextView tvConfirmDialogMsg) {
    this.rootView = rootView;
    this.butNo = butNo;
    this.butYes = butYes;
    this.tvConfirmDialogMsg = tvConfirmDialogMsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed in but attachment is always refused here, so the inflater can use the
    // parent's layout params while attachment is done by hand below.
    View root = inflater.inflate(R.layout.dialog_confirmation, parent, false);
    if (attachToParent) {
      // A true flag with a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConfirmationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup, so a break leaves id naming the child that was
    // not found. For example, with but_no present and but_yes absent, id is R.id.but_yes when the
    // block is left.
    missingId: {
      id = R.id.but_no;
      Button butNo = ViewBindings.findChildViewById(rootView, id);
      if (butNo == null) {
        break missingId;
      }

      id = R.id.but_yes;
      Button butYes = ViewBindings.findChildViewById(rootView, id);
      if (butYes == null) {
        break missingId;
      }

      id = R.id.tv_confirm_dialog_msg;
      TextView tvConfirmDialogMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmDialogMsg == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, even after all three
      // children were found.
      return new DialogConfirmationBinding((LinearLayout) rootView, butNo, butYes,
          tvConfirmDialogMsg);
    }
    // Reached only through a break, so the resource name built here is always that of the first
    // missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
