/*
 * Binds the connection_status_row layout. inflate builds the tree from the resource, and bind
 * finds a clear-status button and an operation-status text inside the LinearLayout root. Both are
 * required: the first one not found is named in a NullPointerException, otherwise a binding holds
 * them with the root.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ConnectionStatusRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton butClearStatus;

  @NonNull
  public final TextView tvOperationStatus;

  private ConnectionStatusRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton butClearStatus, @NonNull TextView tvOperationStatus) {
    this.rootView = rootView;
    this.butClearStatus = butClearStatus;
    this.tvOperationStatus = tvOperationStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectionStatusRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectionStatusRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand below, so the returned binding always wraps the layout's
    // root. A true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.connection_status_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectionStatusRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Order decides the message. If both children are missing, id still holds
    // R.id.but_clear_status, because the first break leaves the block.
    missingId: {
      id = R.id.but_clear_status;
      ImageButton butClearStatus = ViewBindings.findChildViewById(rootView, id);
      if (butClearStatus == null) {
        break missingId;
      }

      id = R.id.tv_operation_status;
      TextView tvOperationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOperationStatus == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, else it throws ClassCastException.
      return new ConnectionStatusRowBinding((LinearLayout) rootView, butClearStatus,
          tvOperationStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
