/*
 * Binds the commands_fragment layout to typed references. inflate builds the view tree from the
 * layout resource and hands the root to bind. bind looks up six children by id and stores them
 * with the root in an instance whose fields cannot change. Callers use getRoot for the whole tree
 * and the public fields for its parts; a missing child stops binding with a NullPointerException
 * that names its id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class CommandsFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final Guideline guideline10;

  @NonNull
  public final ImageButton ibExpandResultToDialog;

  @NonNull
  public final RecyclerView rvCommandList;

  @NonNull
  public final ScrollView scrollView2;

  @NonNull
  public final TextView tvResult;

  private CommandsFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout frameLayout, @NonNull Guideline guideline10,
      @NonNull ImageButton ibExpandResultToDialog, @NonNull RecyclerView rvCommandList,
      @NonNull ScrollView scrollView2, @NonNull TextView tvResult) {
    this.rootView = rootView;
    this.frameLayout = frameLayout;
    this.guideline10 = guideline10;
    this.ibExpandResultToDialog = ibExpandResultToDialog;
    this.rvCommandList = rvCommandList;
    this.scrollView2 = scrollView2;
    this.tvResult = tvResult;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommandsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommandsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. A given parent only supplies layout params, and
    // attaching is done by hand below, so bind receives the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.commands_fragment, parent, false);
    // With attachToParent true, parent must be non-null or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommandsFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup sets id first, so a break leaves the failing id behind; lookups run in field
    // order and the first null wins. For example, if frameLayout is found but guideline10 is not,
    // id stays R.id.guideline10 and the message ends in ":id/guideline10".
    missingId: {
      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.guideline10;
      Guideline guideline10 = ViewBindings.findChildViewById(rootView, id);
      if (guideline10 == null) {
        break missingId;
      }

      id = R.id.ibExpandResultToDialog;
      ImageButton ibExpandResultToDialog = ViewBindings.findChildViewById(rootView, id);
      if (ibExpandResultToDialog == null) {
        break missingId;
      }

      id = R.id.rv_command_list;
      RecyclerView rvCommandList = ViewBindings.findChildViewById(rootView, id);
      if (rvCommandList == null) {
        break missingId;
      }

      id = R.id.scrollView2;
      ScrollView scrollView2 = ViewBindings.findChildViewById(rootView, id);
      if (scrollView2 == null) {
        break missingId;
      }

      id = R.id.tv_result;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      return new CommandsFragmentBinding((ConstraintLayout) rootView, frameLayout, guideline10,
          ibExpandResultToDialog, rvCommandList, scrollView2, tvResult);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
