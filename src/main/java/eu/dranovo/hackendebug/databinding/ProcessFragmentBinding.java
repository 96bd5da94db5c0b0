/*
 * Binds the process_fragment layout, whose root is a ConstraintLayout, to nine typed fields. These
 * cover a RecyclerView, its SwipeRefreshLayout, a progress bar, two text views and the filter,
 * sort and pause controls. inflate builds the tree, and bind then looks up every child in a fixed
 * order and throws on the first missing one. Only a complete set reaches the private constructor,
 * and the holder keeps no state beyond these final references.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

/**
 * The fields are public and final and assigned once, so holders read them directly without further
 * checks.
 */
public final class ProcessFragmentBinding implements ViewBinding {
  /**
   * Typed ConstraintLayout because bind casts the supplied root to it; exposed only through
   * getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton butProcessFilter;

  /**
   * The pause control is an AppCompatImageButton while filter and sort are AppCompatButton. Each
   * field type must match the widget class in the layout, or the lookup in bind fails its cast.
   */
  @NonNull
  public final AppCompatImageButton butProcessPause;

  @NonNull
  public final AppCompatButton butProcessSort;

  @NonNull
  public final LinearLayout processControls;

  @NonNull
  public final ProgressBar progressProcesses;

  @NonNull
  public final RecyclerView rvProcessList;

  @NonNull
  public final SwipeRefreshLayout swiperefreshProcesses;

  @NonNull
  public final TextView tvProcessEmpty;

  @NonNull
  public final TextView tvProcessStatus;

  /**
   * Takes the already verified views in the same order bind looks them up; code outside this class
   * cannot construct one.
   */
  private ProcessFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton butProcessFilter, @NonNull AppCompatImageButton butProcessPause,
      @NonNull AppCompatButton butProcessSort, @NonNull LinearLayout processControls,
      @NonNull ProgressBar progressProcesses, @NonNull RecyclerView rvProcessList,
      @NonNull SwipeRefreshLayout swiperefreshProcesses, @NonNull TextView tvProcessEmpty,
      @NonNull TextView tvProcessStatus) {
    this.rootView = rootView;
    this.butProcessFilter = butProcessFilter;
    this.butProcessPause = butProcessPause;
    this.butProcessSort = butProcessSort;
    this.processControls = processControls;
    this.progressProcesses = progressProcesses;
    this.rvProcessList = rvProcessList;
    this.swiperefreshProcesses = swiperefreshProcesses;
    this.tvProcessEmpty = tvProcessEmpty;
    this.tvProcessStatus = tvProcessStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the root's layout_ attributes have no parent to build LayoutParams from,
   * and nothing is attached.
   */
  @NonNull
  public static ProcessFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProcessFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root. Attaching here instead
    // would make inflate return the parent, which bind could not use.
    View root = inflater.inflate(R.layout.process_fragment, parent, false);
    // If this is true and the parent is null, addView is called on null and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProcessFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block acts as a single exit for every miss: each break skips the return below
    // and lands on the error path with id still set.
    missingId: {
      id = R.id.but_process_filter;
      AppCompatButton butProcessFilter = ViewBindings.findChildViewById(rootView, id);
      if (butProcessFilter == null) {
        break missingId;
      }

      id = R.id.but_process_pause;
      AppCompatImageButton butProcessPause = ViewBindings.findChildViewById(rootView, id);
      if (butProcessPause == null) {
        break missingId;
      }

      id = R.id.but_process_sort;
      AppCompatButton butProcessSort = ViewBindings.findChildViewById(rootView, id);
      if (butProcessSort == null) {
        break missingId;
      }

      id = R.id.process_controls;
      LinearLayout processControls = ViewBindings.findChildViewById(rootView, id);
      if (processControls == null) {
        break missingId;
      }

      id = R.id.progress_processes;
      ProgressBar progressProcesses = ViewBindings.findChildViewById(rootView, id);
      if (progressProcesses == null) {
        break missingId;
      }

      id = R.id.rv_process_list;
      // As for every other child, a view found under this id but of a different class fails the
      // implicit cast at assignment with ClassCastException.
      RecyclerView rvProcessList = ViewBindings.findChildViewById(rootView, id);
      if (rvProcessList == null) {
        break missingId;
      }

      id = R.id.swiperefresh_processes;
      SwipeRefreshLayout swiperefreshProcesses = ViewBindings.findChildViewById(rootView, id);
      if (swiperefreshProcesses == null) {
        break missingId;
      }

      id = R.id.tv_process_empty;
      TextView tvProcessEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessEmpty == null) {
        break missingId;
      }

      id = R.id.tv_process_status;
      TextView tvProcessStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessStatus == null) {
        break missingId;
      }

      // Reached only once all nine lookups succeeded; the cast then requires the root itself to be
      // a ConstraintLayout.
      return new ProcessFragmentBinding((ConstraintLayout) rootView, butProcessFilter,
          butProcessPause, butProcessSort, processControls, progressProcesses, rvProcessList,
          swiperefreshProcesses, tvProcessEmpty, tvProcessStatus);
    }
    // Example: a layout without tv_process_status passes eight checks, breaks with id =
    // R.id.tv_process_status, and the exception message ends in id/tv_process_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
