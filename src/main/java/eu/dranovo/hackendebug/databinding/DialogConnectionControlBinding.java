/*
 * Binds the connection control layout, which holds a toolbar, a search field inside its input
 * layout, a list, a progress indicator and a button, to typed final fields. Inflation creates the
 * views detached, optionally adds the root to a given parent, and then calls bind. Bind finds each
 * of the six children by id in a fixed order and builds the wrapper only when all six exist.
 * Otherwise it throws a NullPointerException carrying the resource name of the first child that
 * was missing.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.dranovo.hackendebug.R;

public final class DialogConnectionControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton butConnectNewWireless;

  @NonNull
  public final TextInputEditText editConnectionSearch;

  @NonNull
  public final TextInputLayout layoutConnectionSearch;

  /**
   * Only the reference is stored here; no adapter or layout manager is set on the list.
   */
  @NonNull
  public final RecyclerView listConnections;

  @NonNull
  public final LinearProgressIndicator progressConnection;

  @NonNull
  public final MaterialToolbar toolbarConnection;

  private DialogConnectionControlBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton butConnectNewWireless,
      @NonNull TextInputEditText editConnectionSearch,
      @NonNull TextInputLayout layoutConnectionSearch, @NonNull RecyclerView listConnections,
      @NonNull LinearProgressIndicator progressConnection,
      @NonNull MaterialToolbar toolbarConnection) {
    this.rootView = rootView;
    this.butConnectNewWireless = butConnectNewWireless;
    this.editConnectionSearch = editConnectionSearch;
    this.layoutConnectionSearch = layoutConnectionSearch;
    this.listConnections = listConnections;
    this.progressConnection = progressConnection;
    this.toolbarConnection = toolbarConnection;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConnectionControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConnectionControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded; false keeps the inflater from adding the root, and the
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_connection_control, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConnectionControlBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is reassigned before every lookup, a failure at any step leaves the matching id
    // for the message. For example, if list_connections is absent, the progress and toolbar
    // lookups never run.
    missingId: {
      id = R.id.but_connect_new_wireless;
      MaterialButton butConnectNewWireless = ViewBindings.findChildViewById(rootView, id);
      if (butConnectNewWireless == null) {
        break missingId;
      }

      id = R.id.edit_connection_search;
      TextInputEditText editConnectionSearch = ViewBindings.findChildViewById(rootView, id);
      if (editConnectionSearch == null) {
        break missingId;
      }

      id = R.id.layout_connection_search;
      TextInputLayout layoutConnectionSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutConnectionSearch == null) {
        break missingId;
      }

      id = R.id.list_connections;
      RecyclerView listConnections = ViewBindings.findChildViewById(rootView, id);
      if (listConnections == null) {
        break missingId;
      }

      id = R.id.progress_connection;
      LinearProgressIndicator progressConnection = ViewBindings.findChildViewById(rootView, id);
      if (progressConnection == null) {
        break missingId;
      }

      id = R.id.toolbar_connection;
      MaterialToolbar toolbarConnection = ViewBindings.findChildViewById(rootView, id);
      if (toolbarConnection == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type raises ClassCastException here rather than
      // the missing-view error.
      return new DialogConnectionControlBinding((LinearLayout) rootView, butConnectNewWireless,
          editConnectionSearch, layoutConnectionSearch, listConnections, progressConnection,
          toolbarConnection);
    }
    // Only runs after a break out of the block above, never after the return.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
