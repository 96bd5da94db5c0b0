/*
 * Keeps typed references to the views of the command_item layout, a ConstraintLayout holding four
 * image buttons and a command text view. Both inflate overloads build the layout and end in bind,
 * which looks up each child by id in field order. The first missing child makes bind throw a
 * NullPointerException naming that id. The commandItemLayout field is the root itself, so it and
 * getRoot() return the same object.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class CommandItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton butExec;

  @NonNull
  public final ImageButton butStop;

  /**
   * Holds the same object as rootView, since bind takes it from the root and not from a child
   * lookup.
   */
  @NonNull
  public final ConstraintLayout commandItemLayout;

  @NonNull
  public final ImageButton ib3dot;

  @NonNull
  public final ImageButton ibPin;

  @NonNull
  public final TextView tvCommand;

  private CommandItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton butExec,
      @NonNull ImageButton butStop, @NonNull ConstraintLayout commandItemLayout,
      @NonNull ImageButton ib3dot, @NonNull ImageButton ibPin, @NonNull TextView tvCommand) {
    this.rootView = rootView;
    this.butExec = butExec;
    this.butStop = butStop;
    this.commandItemLayout = commandItemLayout;
    this.ib3dot = ib3dot;
    this.ibPin = ibPin;
    this.tvCommand = tvCommand;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommandItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommandItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater create layout params from parent while returning
    // the item root. The addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.command_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommandItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    missingId: {
      id = R.id.but_exec;
      ImageButton butExec = ViewBindings.findChildViewById(rootView, id);
      if (butExec == null) {
        break missingId;
      }

      id = R.id.but_stop;
      ImageButton butStop = ViewBindings.findChildViewById(rootView, id);
      if (butStop == null) {
        break missingId;
      }

      // The root is used directly, so it needs no lookup or missing-id check. The cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout commandItemLayout = (ConstraintLayout) rootView;

      // Lookups resume after the root assignment, which left id unchanged, so a failure from here
      // still reports the id that actually failed.
      id = R.id.ib3dot;
      ImageButton ib3dot = ViewBindings.findChildViewById(rootView, id);
      if (ib3dot == null) {
        break missingId;
      }

      id = R.id.ib_pin;
      ImageButton ibPin = ViewBindings.findChildViewById(rootView, id);
      if (ibPin == null) {
        break missingId;
      }

      id = R.id.tv_command;
      TextView tvCommand = ViewBindings.findChildViewById(rootView, id);
      if (tvCommand == null) {
        break missingId;
      }

      return new CommandItemBinding((ConstraintLayout) rootView, butExec, butStop,
          commandItemLayout, ib3dot, ibPin, tvCommand);
    }
    // Only the first missing id in lookup order is named: if ib_pin and tv_command are both
    // absent, the message names ib_pin.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
