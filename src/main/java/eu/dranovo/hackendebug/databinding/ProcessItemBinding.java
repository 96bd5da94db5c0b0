/*
 * Wraps one inflated process_item view, whose root is a CardView, with typed references to its
 * icon, text views, title container and two image buttons. inflate creates the view and passes it
 * to bind. bind checks that each of the nine children exists before building the holder, so a
 * returned binding never carries a null view. The three-argument overload can inflate against a
 * parent without attaching to it, so the root still gets layout params from that parent.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ProcessItemBinding implements ViewBinding {
  /**
   * The CardView root; bind casts the supplied view to this type.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageButton butProcessDetails;

  @NonNull
  public final ImageButton butProcessMore;

  @NonNull
  public final ImageView ivProcessIcon;

  /**
   * A LinearLayout container bound alongside the other children; the text views are found by their
   * own ids, not through this field.
   */
  @NonNull
  public final LinearLayout processTitleBlock;

  @NonNull
  public final TextView tvPid;

  @NonNull
  public final TextView tvProcessItem;

  @NonNull
  public final TextView tvProcessMemory;

  @NonNull
  public final TextView tvProcessName;

  @NonNull
  public final TextView tvUser;

  /**
   * Only bind calls this, after every argument has been found non-null.
   */
  private ProcessItemBinding(@NonNull CardView rootView, @NonNull ImageButton butProcessDetails,
      @NonNull ImageButton butProcessMore, @NonNull ImageView ivProcessIcon,
      @NonNull LinearLayout processTitleBlock, @NonNull TextView tvPid,
      @NonNull TextView tvProcessItem, @NonNull TextView tvProcessMemory,
      @NonNull TextView tvProcessName, @NonNull TextView tvUser) {
    this.rootView = rootView;
    this.butProcessDetails = butProcessDetails;
    this.butProcessMore = butProcessMore;
    this.ivProcessIcon = ivProcessIcon;
    this.processTitleBlock = processTitleBlock;
    this.tvPid = tvPid;
    this.tvProcessItem = tvProcessItem;
    this.tvProcessMemory = tvProcessMemory;
    this.tvProcessName = tvProcessName;
    this.tvUser = tvUser;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and with no parent; placement is left to the caller.
   */
  @NonNull
  public static ProcessItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProcessItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the root, not the parent, comes back and can be bound.
    View root = inflater.inflate(R.layout.process_item, parent, false);
    // Needs a non-null parent: a null parent with true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProcessItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.but_process_details;
      // A null result, meaning no view with this id was found, is the only case that breaks out; a
      // view of the wrong type fails with ClassCastException instead.
      ImageButton butProcessDetails = ViewBindings.findChildViewById(rootView, id);
      if (butProcessDetails == null) {
        break missingId;
      }

      id = R.id.but_process_more;
      ImageButton butProcessMore = ViewBindings.findChildViewById(rootView, id);
      if (butProcessMore == null) {
        break missingId;
      }

      id = R.id.iv_process_icon;
      ImageView ivProcessIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivProcessIcon == null) {
        break missingId;
      }

      id = R.id.process_title_block;
      LinearLayout processTitleBlock = ViewBindings.findChildViewById(rootView, id);
      if (processTitleBlock == null) {
        break missingId;
      }

      id = R.id.tv_pid;
      TextView tvPid = ViewBindings.findChildViewById(rootView, id);
      if (tvPid == null) {
        break missingId;
      }

      id = R.id.tv_process_item;
      TextView tvProcessItem = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessItem == null) {
        break missingId;
      }

      id = R.id.tv_process_memory;
      TextView tvProcessMemory = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessMemory == null) {
        break missingId;
      }

      id = R.id.tv_process_name;
      TextView tvProcessName = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessName == null) {
        break missingId;
      }

      id = R.id.tv_user;
      TextView tvUser = ViewBindings.findChildViewById(rootView, id);
      if (tvUser == null) {
        break missingId;
      }

      // Casting the root comes last, so a root that is not a CardView is only detected after all
      // children were found.
      return new ProcessItemBinding((CardView) rootView, butProcessDetails, butProcessMore,
          ivProcessIcon, processTitleBlock, tvPid, tvProcessItem, tvProcessMemory, tvProcessName,
          tvUser);
    }
    // Example: if tv_user is the only absent view, eight checks pass and the message names the
    // resource ending in id/tv_user.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
