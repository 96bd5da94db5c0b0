/*
 * Binds the create dialog layout, which has a title, a text input inside an input layout, two
 * buttons and three separator views, to typed fields. Inflation builds the views detached from any
 * parent and then passes the root to bind. Bind searches for the eight children in the order they
 * are declared, and either returns the wrapper or throws a NullPointerException naming the first
 * absent id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import eu.dranovo.hackendebug.R;

public final class DialogCreateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butCancel;

  @NonNull
  public final Button butCreate;

  @NonNull
  public final EditText etName;

  /**
   * Typed only as View because nothing beyond the base view type is needed from the separators.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final View separator2;

  @NonNull
  public final View separator3;

  @NonNull
  public final TextInputLayout til;

  @NonNull
  public final TextView tvTitle;

  private DialogCreateBinding(@NonNull ConstraintLayout rootView, @NonNull Button butCancel,
      @NonNull Button butCreate, @NonNull EditText etName, @NonNull View separator,
      @NonNull View separator2, @NonNull View separator3, @NonNull TextInputLayout til,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.butCancel = butCancel;
    this.butCreate = butCreate;
    this.etName = etName;
    this.separator = separator;
    this.separator2 = separator2;
    this.separator3 = separator3;
    this.til = til;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater; the flag is handled by hand below, with the
    // parent used only for layout params.
    View root = inflater.inflate(R.layout.dialog_create, parent, false);
    if (attachToParent) {
      // Dereferences parent, so attachToParent must be false when parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Ids mix two spellings, for example butCancel and but_create, and each lookup uses exactly
    // the name given here. The first child that is not found ends the block with id set to that
    // child's id.
    missingId: {
      id = R.id.butCancel;
      Button butCancel = ViewBindings.findChildViewById(rootView, id);
      if (butCancel == null) {
        break missingId;
      }

      id = R.id.but_create;
      Button butCreate = ViewBindings.findChildViewById(rootView, id);
      if (butCreate == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.separator2;
      View separator2 = ViewBindings.findChildViewById(rootView, id);
      if (separator2 == null) {
        break missingId;
      }

      id = R.id.separator3;
      View separator3 = ViewBindings.findChildViewById(rootView, id);
      if (separator3 == null) {
        break missingId;
      }

      // If til is absent while the earlier seven were found, the exception message names til.
      id = R.id.til;
      TextInputLayout til = ViewBindings.findChildViewById(rootView, id);
      if (til == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or the cast throws ClassCastException.
      return new DialogCreateBinding((ConstraintLayout) rootView, butCancel, butCreate, etName,
          separator, separator2, separator3, til, tvTitle);
    }
    // The failing id is turned into its full resource name so the exception text identifies the
    // layout child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
