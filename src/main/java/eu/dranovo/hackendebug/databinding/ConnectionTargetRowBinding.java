/*
 * Binds the connection_target_row layout: a LinearLayout root with a button, two image views and
 * two text views. inflate creates the tree and hands its root to bind. bind looks up the five
 * children by id in a fixed order, takes connectionTargetRow as the root itself, and builds the
 * binding. Any child not found ends binding with a NullPointerException naming its id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ConnectionTargetRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton butTargetMore;

  /**
   * Refers to the same LinearLayout as rootView, so it is the whole row, not a child of it.
   */
  @NonNull
  public final LinearLayout connectionTargetRow;

  @NonNull
  public final ImageView ivSelectedIndicator;

  @NonNull
  public final ImageView ivTargetType;

  @NonNull
  public final TextView tvTargetName;

  @NonNull
  public final TextView tvTargetSummary;

  private ConnectionTargetRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton butTargetMore, @NonNull LinearLayout connectionTargetRow,
      @NonNull ImageView ivSelectedIndicator, @NonNull ImageView ivTargetType,
      @NonNull TextView tvTargetName, @NonNull TextView tvTargetSummary) {
    this.rootView = rootView;
    this.butTargetMore = butTargetMore;
    this.connectionTargetRow = connectionTargetRow;
    this.ivSelectedIndicator = ivSelectedIndicator;
    this.ivTargetType = ivTargetType;
    this.tvTargetName = tvTargetName;
    this.tvTargetSummary = tvTargetSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectionTargetRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectionTargetRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached. A given parent only provides layout params, and a true attachToParent
    // requires it to be non-null for the addView below.
    View root = inflater.inflate(R.layout.connection_target_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectionTargetRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.but_target_more;
      ImageButton butTargetMore = ViewBindings.findChildViewById(rootView, id);
      if (butTargetMore == null) {
        break missingId;
      }

      // Taken by casting the root rather than by a lookup, so no null check follows, and id still
      // holds R.id.but_target_more here.
      LinearLayout connectionTargetRow = (LinearLayout) rootView;

      // For example, if but_target_more is found but iv_selected_indicator is not, id now holds
      // R.id.iv_selected_indicator and the message names that id.
      id = R.id.iv_selected_indicator;
      ImageView ivSelectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivSelectedIndicator == null) {
        break missingId;
      }

      id = R.id.iv_target_type;
      ImageView ivTargetType = ViewBindings.findChildViewById(rootView, id);
      if (ivTargetType == null) {
        break missingId;
      }

      id = R.id.tv_target_name;
      TextView tvTargetName = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetName == null) {
        break missingId;
      }

      id = R.id.tv_target_summary;
      TextView tvTargetSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetSummary == null) {
        break missingId;
      }

      // Reached only after all five lookups return non-null.
      return new ConnectionTargetRowBinding((LinearLayout) rootView, butTargetMore,
          connectionTargetRow, ivSelectedIndicator, ivTargetType, tvTargetName, tvTargetSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
