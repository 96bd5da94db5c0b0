/*
 * Holds typed references to the views of the process_detail_dialog layout, so callers need no id
 * lookups of their own. Either inflate overload builds the view tree and hands it to bind. bind
 * finds each of the eleven required children, and only then calls the private constructor; code
 * that already has an inflated tree can call bind directly. A binding therefore never holds a null
 * field: any missing child ends in an exception that names that child's resource id.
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

/**
 * Instances are immutable: the root and every child reference are set once at construction and
 * never reassigned.
 */
public final class ProcessDetailDialogBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the view it is given to that type; callers reach it
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button butFilesRaw;

  @NonNull
  public final Button butMemoryRaw;

  @NonNull
  public final Button butProcessDetailClose;

  @NonNull
  public final Button butSocketsRaw;

  @NonNull
  public final Button butThreadsRaw;

  @NonNull
  public final TextView tvFilesContent;

  @NonNull
  public final TextView tvMemoryContent;

  @NonNull
  public final TextView tvProcessDetailOverview;

  @NonNull
  public final TextView tvProcessDetailTitle;

  @NonNull
  public final TextView tvSocketsContent;

  @NonNull
  public final TextView tvThreadsContent;

  /**
   * Private, so that bind, after checking every view for null, is the only way to build an
   * instance.
   */
  private ProcessDetailDialogBinding(@NonNull LinearLayout rootView, @NonNull Button butFilesRaw,
      @NonNull Button butMemoryRaw, @NonNull Button butProcessDetailClose,
      @NonNull Button butSocketsRaw, @NonNull Button butThreadsRaw,
      @NonNull TextView tvFilesContent, @NonNull TextView tvMemoryContent,
      @NonNull TextView tvProcessDetailOverview, @NonNull TextView tvProcessDetailTitle,
      @NonNull TextView tvSocketsContent, @NonNull TextView tvThreadsContent) {
    this.rootView = rootView;
    this.butFilesRaw = butFilesRaw;
    this.butMemoryRaw = butMemoryRaw;
    this.butProcessDetailClose = butProcessDetailClose;
    this.butSocketsRaw = butSocketsRaw;
    this.butThreadsRaw = butThreadsRaw;
    this.tvFilesContent = tvFilesContent;
    this.tvMemoryContent = tvMemoryContent;
    this.tvProcessDetailOverview = tvProcessDetailOverview;
    this.tvProcessDetailTitle = tvProcessDetailTitle;
    this.tvSocketsContent = tvSocketsContent;
    this.tvThreadsContent = tvThreadsContent;
  }

  /**
   * The narrowed return type gives callers LinearLayout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and false, so the tree stays detached and the caller decides
   * where the root goes.
   */
  @NonNull
  public static ProcessDetailDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProcessDetailDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, and the parent still lets it build layout params for
    // the root. Attaching by hand below means bind always receives the layout's own root, not the
    // parent that inflate returns when it attaches.
    View root = inflater.inflate(R.layout.process_detail_dialog, parent, false);
    // When this is true the parent must be non-null, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProcessDetailDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every failed check breaks out of this labeled block and skips the return, so the code after
    // the block runs only when a view is missing; id then holds the first absent id in lookup
    // order.
    missingId: {
      id = R.id.but_files_raw;
      // The found view is cast to the declared type at assignment, so a view with this id but
      // another class fails with ClassCastException instead of reaching the null check.
      Button butFilesRaw = ViewBindings.findChildViewById(rootView, id);
      if (butFilesRaw == null) {
        break missingId;
      }

      id = R.id.but_memory_raw;
      Button butMemoryRaw = ViewBindings.findChildViewById(rootView, id);
      if (butMemoryRaw == null) {
        break missingId;
      }

      id = R.id.but_process_detail_close;
      Button butProcessDetailClose = ViewBindings.findChildViewById(rootView, id);
      if (butProcessDetailClose == null) {
        break missingId;
      }

      id = R.id.but_sockets_raw;
      Button butSocketsRaw = ViewBindings.findChildViewById(rootView, id);
      if (butSocketsRaw == null) {
        break missingId;
      }

      id = R.id.but_threads_raw;
      Button butThreadsRaw = ViewBindings.findChildViewById(rootView, id);
      if (butThreadsRaw == null) {
        break missingId;
      }

      // Example: if the layout lacks tv_memory_content, the five buttons and tv_files_content are
      // found, the next check breaks with id set to R.id.tv_memory_content, and the message ends
      // in id/tv_memory_content.
      id = R.id.tv_files_content;
      TextView tvFilesContent = ViewBindings.findChildViewById(rootView, id);
      if (tvFilesContent == null) {
        break missingId;
      }

      id = R.id.tv_memory_content;
      TextView tvMemoryContent = ViewBindings.findChildViewById(rootView, id);
      if (tvMemoryContent == null) {
        break missingId;
      }

      id = R.id.tv_process_detail_overview;
      TextView tvProcessDetailOverview = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessDetailOverview == null) {
        break missingId;
      }

      id = R.id.tv_process_detail_title;
      TextView tvProcessDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessDetailTitle == null) {
        break missingId;
      }

      id = R.id.tv_sockets_content;
      TextView tvSocketsContent = ViewBindings.findChildViewById(rootView, id);
      if (tvSocketsContent == null) {
        break missingId;
      }

      id = R.id.tv_threads_content;
      TextView tvThreadsContent = ViewBindings.findChildViewById(rootView, id);
      if (tvThreadsContent == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout; any other root type throws
      // ClassCastException here, after all children were already found.
      return new ProcessDetailDialogBinding((LinearLayout) rootView, butFilesRaw, butMemoryRaw,
          butProcessDetailClose, butSocketsRaw, butThreadsRaw, tvFilesContent, tvMemoryContent,
          tvProcessDetailOverview, tvProcessDetailTitle, tvSocketsContent, tvThreadsContent);
    }
    // getResourceName turns the integer id into its package:type/entry form, so the message names
    // the view instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
