/*
 * Binds the custom_command_dialog layout. inflate builds the tree from the resource, and bind
 * looks up sixteen children by id inside the ConstraintLayout root: three buttons, two dividers, a
 * radio group with two radio buttons, two scroll views, four text views and two
 * AutoCompleteTextViews. All sixteen are required. bind returns a binding holding them with the
 * root, or throws a NullPointerException naming the first id it could not find, checking in field
 * order.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class CustomCommandDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button butCancel;

  @NonNull
  public final Button butSave;

  @NonNull
  public final Button butSelectFile;

  /**
   * Typed as plain View, so only View methods are available without a cast; bind only checks that
   * a view with this id exists.
   */
  @NonNull
  public final View dividerMainButtons;

  @NonNull
  public final View dividerTitle;

  /**
   * Found by searching the root's subtree, so each radio button is bound whether or not it sits
   * inside rgInputType.
   */
  @NonNull
  public final RadioButton rbInputFile;

  @NonNull
  public final RadioButton rbInputTextCommand;

  @NonNull
  public final RadioGroup rgInputType;

  @NonNull
  public final ScrollView scrollInputFile;

  @NonNull
  public final ScrollView scrollShellLines;

  @NonNull
  public final TextView textView4;

  /**
   * An AutoCompleteTextView rather than a plain TextView, so code can attach a suggestion adapter
   * through this field.
   */
  @NonNull
  public final AutoCompleteTextView tvCommandId;

  @NonNull
  public final TextView tvSelectedFile;

  @NonNull
  public final TextView tvShellCmdsLabel;

  @NonNull
  public final AutoCompleteTextView tvShellLines;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private: instances come only from bind, which passes no null argument.
   */
  private CustomCommandDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button butCancel, @NonNull Button butSave, @NonNull Button butSelectFile,
      @NonNull View dividerMainButtons, @NonNull View dividerTitle,
      @NonNull RadioButton rbInputFile, @NonNull RadioButton rbInputTextCommand,
      @NonNull RadioGroup rgInputType, @NonNull ScrollView scrollInputFile,
      @NonNull ScrollView scrollShellLines, @NonNull TextView textView4,
      @NonNull AutoCompleteTextView tvCommandId, @NonNull TextView tvSelectedFile,
      @NonNull TextView tvShellCmdsLabel, @NonNull AutoCompleteTextView tvShellLines,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.butCancel = butCancel;
    this.butSave = butSave;
    this.butSelectFile = butSelectFile;
    this.dividerMainButtons = dividerMainButtons;
    this.dividerTitle = dividerTitle;
    this.rbInputFile = rbInputFile;
    this.rbInputTextCommand = rbInputTextCommand;
    this.rgInputType = rgInputType;
    this.scrollInputFile = scrollInputFile;
    this.scrollShellLines = scrollShellLines;
    this.textView4 = textView4;
    this.tvCommandId = tvCommandId;
    this.tvSelectedFile = tvSelectedFile;
    this.tvShellCmdsLabel = tvShellCmdsLabel;
    this.tvShellLines = tvShellLines;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomCommandDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomCommandDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToParent false and added to the parent below if asked, so bind
    // receives the dialog's root, not the parent. A true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.custom_command_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomCommandDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Sixteen lookups, each preceded by its id assignment so that a break leaves the right id
    // behind. If the first eleven are found and tvCommandId is absent, id holds R.id.tvCommandId,
    // nothing later is looked up, and the message ends with that id's resource name.
    missingId: {
      id = R.id.butCancel;
      Button butCancel = ViewBindings.findChildViewById(rootView, id);
      if (butCancel == null) {
        break missingId;
      }

      id = R.id.butSave;
      Button butSave = ViewBindings.findChildViewById(rootView, id);
      if (butSave == null) {
        break missingId;
      }

      id = R.id.butSelectFile;
      Button butSelectFile = ViewBindings.findChildViewById(rootView, id);
      if (butSelectFile == null) {
        break missingId;
      }

      // Dividers are bound as View, so a view of any class with this id passes. The typed lookups
      // above and below instead throw ClassCastException if the found view has another class.
      id = R.id.dividerMainButtons;
      View dividerMainButtons = ViewBindings.findChildViewById(rootView, id);
      if (dividerMainButtons == null) {
        break missingId;
      }

      id = R.id.divider_title;
      View dividerTitle = ViewBindings.findChildViewById(rootView, id);
      if (dividerTitle == null) {
        break missingId;
      }

      id = R.id.rbInputFile;
      RadioButton rbInputFile = ViewBindings.findChildViewById(rootView, id);
      if (rbInputFile == null) {
        break missingId;
      }

      id = R.id.rbInputTextCommand;
      RadioButton rbInputTextCommand = ViewBindings.findChildViewById(rootView, id);
      if (rbInputTextCommand == null) {
        break missingId;
      }

      id = R.id.rgInputType;
      RadioGroup rgInputType = ViewBindings.findChildViewById(rootView, id);
      if (rgInputType == null) {
        break missingId;
      }

      id = R.id.scrollInputFile;
      ScrollView scrollInputFile = ViewBindings.findChildViewById(rootView, id);
      if (scrollInputFile == null) {
        break missingId;
      }

      id = R.id.scrollShellLines;
      ScrollView scrollShellLines = ViewBindings.findChildViewById(rootView, id);
      if (scrollShellLines == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.tvCommandId;
      AutoCompleteTextView tvCommandId = ViewBindings.findChildViewById(rootView, id);
      if (tvCommandId == null) {
        break missingId;
      }

      id = R.id.tvSelectedFile;
      TextView tvSelectedFile = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedFile == null) {
        break missingId;
      }

      id = R.id.tvShellCmdsLabel;
      TextView tvShellCmdsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvShellCmdsLabel == null) {
        break missingId;
      }

      id = R.id.tvShellLines;
      AutoCompleteTextView tvShellLines = ViewBindings.findChildViewById(rootView, id);
      if (tvShellLines == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups return non-null; the root cast requires a
      // ConstraintLayout.
      return new CustomCommandDialogBinding((ConstraintLayout) rootView, butCancel, butSave,
          butSelectFile, dividerMainButtons, dividerTitle, rbInputFile, rbInputTextCommand,
          rgInputType, scrollInputFile, scrollShellLines, textView4, tvCommandId, tvSelectedFile,
          tvShellCmdsLabel, tvShellLines, tvTitle);
    }
    // getResourceName returns the package:type/entry form, so the text ends in ":id/butSave" when
    // that view is the one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
