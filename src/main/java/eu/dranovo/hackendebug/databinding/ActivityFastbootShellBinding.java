/*
 * Holds typed references to the views of the fastboot shell screen: a command field with
 * autocomplete, a post button, a prefix label, a result text view, a toolbar and the
 * ConstraintLayout root. inflate builds R.layout.activity_fastboot_shell and passes the root to
 * bind. bind resolves five required children in a fixed order and throws on the first one missing,
 * so a returned instance always has every field set. The command field, prefix and result views
 * are only exposed here; this class does not wire them together.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ActivityFastbootShellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton butPostCommand;

  @NonNull
  public final AutoCompleteTextView etShellCmd;

  @NonNull
  public final ConstraintLayout shellRoot;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvPrefix;

  @NonNull
  public final TextView tvShellResult;

  /**
   * Private, so the only path to an instance is through bind, after its checks pass.
   */
  private ActivityFastbootShellBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton butPostCommand, @NonNull AutoCompleteTextView etShellCmd,
      @NonNull ConstraintLayout shellRoot, @NonNull Toolbar toolbar, @NonNull TextView tvPrefix,
      @NonNull TextView tvShellResult) {
    this.rootView = rootView;
    this.butPostCommand = butPostCommand;
    this.etShellCmd = etShellCmd;
    this.shellRoot = shellRoot;
    this.toolbar = toolbar;
    this.tvPrefix = tvPrefix;
    this.tvShellResult = tvShellResult;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFastbootShellBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no parent-derived layout parameters and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFastbootShellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater never attaches the root itself; the branch below does
    // it, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_fastboot_shell, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFastbootShellBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.butPostCommand;
      // findChildViewById is generic, so the view is cast to ImageButton by this assignment; a
      // view with this id of another type fails with ClassCastException.
      ImageButton butPostCommand = ViewBindings.findChildViewById(rootView, id);
      if (butPostCommand == null) {
        break missingId;
      }

      id = R.id.etShellCmd;
      AutoCompleteTextView etShellCmd = ViewBindings.findChildViewById(rootView, id);
      if (etShellCmd == null) {
        break missingId;
      }

      // shellRoot is the root cast directly, not a looked-up child, so it and rootView refer to
      // the same object.
      ConstraintLayout shellRoot = (ConstraintLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvPrefix;
      TextView tvPrefix = ViewBindings.findChildViewById(rootView, id);
      if (tvPrefix == null) {
        break missingId;
      }

      id = R.id.tvShellResult;
      TextView tvShellResult = ViewBindings.findChildViewById(rootView, id);
      if (tvShellResult == null) {
        break missingId;
      }

      return new ActivityFastbootShellBinding((ConstraintLayout) rootView, butPostCommand,
          etShellCmd, shellRoot, toolbar, tvPrefix, tvShellResult);
    }
    // Example: if butPostCommand and etShellCmd resolve but toolbar is absent, id is left at
    // R.id.toolbar, and tvPrefix and tvShellResult are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
