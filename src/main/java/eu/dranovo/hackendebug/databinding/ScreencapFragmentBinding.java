/*
 * Holds references to the screencap list screen: a LinearLayout root and the single RecyclerView
 * inside it. inflate builds R.layout.screencap_fragment and passes it to bind. bind finds the list
 * by id and throws a NullPointerException naming that id when the list is absent.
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

import eu.dranovo.hackendebug.R;

public final class ScreencapFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvScreencapList;

  private ScreencapFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvScreencapList) {
    this.rootView = rootView;
    this.rvScreencapList = rvScreencapList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreencapFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreencapFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root rather than parent because attachToRoot is false. Attaching is left
    // to the addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.screencap_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreencapFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rv_screencap_list;
      // The found view is cast to RecyclerView, so a different widget class under this id throws
      // ClassCastException instead of breaking.
      RecyclerView rvScreencapList = ViewBindings.findChildViewById(rootView, id);
      if (rvScreencapList == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException.
      return new ScreencapFragmentBinding((LinearLayout) rootView, rvScreencapList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
