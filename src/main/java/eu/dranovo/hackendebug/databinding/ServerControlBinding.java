/*
 * Holds references to the server control layout: a LinearLayout root and the Switch inside it.
 * inflate builds R.layout.server_control and passes the root to bind. bind finds the switch by id
 * and stores both views, or throws a NullPointerException naming switch_server if it is absent.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ServerControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the platform Switch, so the view under switch_server must be that class or a
   * subclass, or the cast in bind throws ClassCastException.
   */
  @NonNull
  public final Switch switchServer;

  private ServerControlBinding(@NonNull LinearLayout rootView, @NonNull Switch switchServer) {
    this.rootView = rootView;
    this.switchServer = switchServer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ServerControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout root, and parent contributes only
    // layout params. Attaching is done by the addView below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.server_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerControlBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.switch_server;
      Switch switchServer = ViewBindings.findChildViewById(rootView, id);
      if (switchServer == null) {
        break missingId;
      }

      // Reached only when the switch was found. The layout root must be a LinearLayout for this
      // cast to succeed.
      return new ServerControlBinding((LinearLayout) rootView, switchServer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
