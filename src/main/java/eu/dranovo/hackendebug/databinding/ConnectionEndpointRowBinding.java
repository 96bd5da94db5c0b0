/*
 * Binds the connection_endpoint_row layout, whose LinearLayout root holds a button and a text
 * view. inflate creates the tree and passes its root to bind. bind finds the two children by id
 * and returns them with the root; a missing child raises a NullPointerException naming its id.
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

public final class ConnectionEndpointRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton butEndpointMore;

  /**
   * The same object as the root. bind casts the root view itself instead of searching for a child,
   * so this field and getRoot return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout connectionEndpointRow;

  @NonNull
  public final TextView tvEndpoint;

  private ConnectionEndpointRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton butEndpointMore, @NonNull LinearLayout connectionEndpointRow,
      @NonNull TextView tvEndpoint) {
    this.rootView = rootView;
    this.butEndpointMore = butEndpointMore;
    this.connectionEndpointRow = connectionEndpointRow;
    this.tvEndpoint = tvEndpoint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectionEndpointRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectionEndpointRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is not attached here. When attachToParent is true it is added to parent afterwards,
    // so parent must then be non-null.
    View root = inflater.inflate(R.layout.connection_endpoint_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectionEndpointRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.but_endpoint_more;
      ImageButton butEndpointMore = ViewBindings.findChildViewById(rootView, id);
      if (butEndpointMore == null) {
        break missingId;
      }

      // This reference is the root itself, so there is nothing to look up or null-check at this
      // step. A root that is not a LinearLayout fails here with ClassCastException.
      LinearLayout connectionEndpointRow = (LinearLayout) rootView;

      id = R.id.tv_endpoint;
      TextView tvEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (tvEndpoint == null) {
        break missingId;
      }

      return new ConnectionEndpointRowBinding((LinearLayout) rootView, butEndpointMore,
          connectionEndpointRow, tvEndpoint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
