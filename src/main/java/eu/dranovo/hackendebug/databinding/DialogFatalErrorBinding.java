/*
 * Binds the fatal error dialog layout, which has a title, a message text, a scroll view and an
 * acknowledge button, to typed final fields. Inflation builds a detached root, optionally adds it
 * to a parent, and passes it to bind. Bind checks the four children in a fixed order and returns
 * the wrapper, or throws naming the first missing child.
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

public final class DialogFatalErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butUnderstand;

  @NonNull
  public final ScrollView scrollView5;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvTitle;

  private DialogFatalErrorBinding(@NonNull ConstraintLayout rootView,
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
  public static DialogFatalErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFatalErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attachment follows the flag in the next step.
    View root = inflater.inflate(R.layout.dialog_fatal_error, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFatalErrorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The first null lookup exits the block with id still holding that child's id. For example,
    // with tvMsg missing, tvTitle is never searched and the message names tvMsg.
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

      // A root that is not a ConstraintLayout throws ClassCastException here, after all four
      // lookups succeed.
      return new DialogFatalErrorBinding((ConstraintLayout) rootView, butUnderstand, scrollView5,
          tvMsg, tvTitle);
    }
    // Only reachable through a break, so this always reports the first missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
