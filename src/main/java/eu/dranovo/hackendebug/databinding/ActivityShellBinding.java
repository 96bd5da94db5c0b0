/*
 * Holds typed references to the shell screen: a command field with autocomplete, a post button, up
 * and down arrow buttons, clear and copy buttons, a scroll view wrapping the result text, a prefix
 * label, a toolbar and the ConstraintLayout root. inflate builds R.layout.activity_shell and
 * passes the root to bind. bind resolves every required child before constructing, so no public
 * field of a returned instance is null. shellRoot is the root itself.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ActivityShellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton arrowDown;

  @NonNull
  public final ImageButton arrowUp;

  @NonNull
  public final ImageButton butClearShell;

  @NonNull
  public final ImageButton butCopyToClipboard;

  @NonNull
  public final ImageButton butPostCommand;

  @NonNull
  public final AutoCompleteTextView etShellCmd;

  @NonNull
  public final ScrollView scrollShellResult;

  @NonNull
  public final ConstraintLayout shellRoot;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvPrefix;

  @NonNull
  public final TextView tvShellResult;

  /**
   * Private, so the only route to an instance is bind, after all ten lookups return non-null.
   */
  private ActivityShellBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton arrowDown, @NonNull ImageButton arrowUp,
      @NonNull ImageButton butClearShell, @NonNull ImageButton butCopyToClipboard,
      @NonNull ImageButton butPostCommand, @NonNull AutoCompleteTextView etShellCmd,
      @NonNull ScrollView scrollShellResult, @NonNull ConstraintLayout shellRoot,
      @NonNull Toolbar toolbar, @NonNull TextView tvPrefix, @NonNull TextView tvShellResult) {
    this.rootView = rootView;
    this.arrowDown = arrowDown;
    this.arrowUp = arrowUp;
    this.butClearShell = butClearShell;
    this.butCopyToClipboard = butCopyToClipboard;
    this.butPostCommand = butPostCommand;
    this.etShellCmd = etShellCmd;
    this.scrollShellResult = scrollShellResult;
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
  public static ActivityShellBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching: the caller places getRoot wherever it needs, for example as
    // activity content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater never attaches; a non-null parent only supplies layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_shell, parent, false);
    if (attachToParent) {
      // Runs only for attachToParent true; a null parent then throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShellBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Ten child lookups, each required. The first one that returns null breaks out with id
    // holding its id, so lookup order decides which missing view gets named.
    missingId: {
      id = R.id.arrowDown;
      // findChildViewById is generic, so each assignment casts to the declared type; a view with a
      // matching id but another class fails with ClassCastException instead of the missing-view
      // message.
      ImageButton arrowDown = ViewBindings.findChildViewById(rootView, id);
      if (arrowDown == null) {
        break missingId;
      }

      id = R.id.arrowUp;
      ImageButton arrowUp = ViewBindings.findChildViewById(rootView, id);
      if (arrowUp == null) {
        break missingId;
      }

      id = R.id.butClearShell;
      ImageButton butClearShell = ViewBindings.findChildViewById(rootView, id);
      if (butClearShell == null) {
        break missingId;
      }

      id = R.id.butCopyToClipboard;
      ImageButton butCopyToClipboard = ViewBindings.findChildViewById(rootView, id);
      if (butCopyToClipboard == null) {
        break missingId;
      }

      id = R.id.butPostCommand;
      ImageButton butPostCommand = ViewBindings.findChildViewById(rootView, id);
      if (butPostCommand == null) {
        break missingId;
      }

      id = R.id.etShellCmd;
      AutoCompleteTextView etShellCmd = ViewBindings.findChildViewById(rootView, id);
      if (etShellCmd == null) {
        break missingId;
      }

      id = R.id.scrollShellResult;
      // The result text view and its ScrollView are separate fields, so code that scrolls output
      // uses this one and code that sets text uses tvShellResult.
      ScrollView scrollShellResult = ViewBindings.findChildViewById(rootView, id);
      if (scrollShellResult == null) {
        break missingId;
      }

      // Not a lookup and not counted among the ten: the root is cast directly, so shellRoot and
      // rootView are the same object.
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

      return new ActivityShellBinding((ConstraintLayout) rootView, arrowDown, arrowUp,
          butClearShell, butCopyToClipboard, butPostCommand, etShellCmd, scrollShellResult,
          shellRoot, toolbar, tvPrefix, tvShellResult);
    }
    // Example: if the four buttons before it resolve but butPostCommand is missing, the message
    // names butPostCommand, and etShellCmd onward are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
