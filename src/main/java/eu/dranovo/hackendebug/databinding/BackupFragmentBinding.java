/*
 * Keeps typed references to the views of the backup_fragment layout, whose root is a
 * SwipeRefreshLayout wrapping a RecyclerView. Both inflate overloads build the layout and pass it
 * to bind. bind checks only for the RecyclerView and takes the refresh layout from the root
 * itself.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class BackupFragmentBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final RecyclerView rvBackupList;

  /**
   * Holds the same object as rootView, so this field and getRoot() return one view.
   */
  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  private BackupFragmentBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull RecyclerView rvBackupList, @NonNull SwipeRefreshLayout swiperefresh) {
    this.rootView = rootView;
    this.rvBackupList = rvBackupList;
    this.swiperefresh = swiperefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackupFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackupFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.backup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackupFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    missingId: {
      // This is the only child lookup, so a missing-view exception can only ever name
      // rv_backup_list.
      id = R.id.rv_backup_list;
      RecyclerView rvBackupList = ViewBindings.findChildViewById(rootView, id);
      if (rvBackupList == null) {
        break missingId;
      }

      // The root itself is the refresh layout, so it needs no lookup and no missing-id check. Both
      // this cast and the one below throw ClassCastException if the root is any other type.
      SwipeRefreshLayout swiperefresh = (SwipeRefreshLayout) rootView;

      return new BackupFragmentBinding((SwipeRefreshLayout) rootView, rvBackupList, swiperefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
