/*
 * Binds the item_apk layout, one list row, to typed public fields. inflate creates the row and
 * passes its root to bind. bind takes the root itself as apkListItem and looks up six children by
 * id in a fixed order. It builds the binding only when all six are found and otherwise throws a
 * NullPointerException naming the missing id. Both rootView and apkListItem end up referring to
 * the same ConstraintLayout object.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ItemApkBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The same object as rootView, exposed publicly under the layout id that the root carries, so
   * callers can handle the whole row through either reference.
   */
  @NonNull
  public final ConstraintLayout apkListItem;

  @NonNull
  public final CheckBox checkSelected;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPackage;

  @NonNull
  public final TextView tvSize;

  private ItemApkBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout apkListItem, @NonNull CheckBox checkSelected,
      @NonNull ImageView ivIcon, @NonNull View separator, @NonNull TextView tvName,
      @NonNull TextView tvPackage, @NonNull TextView tvSize) {
    this.rootView = rootView;
    this.apkListItem = apkListItem;
    this.checkSelected = checkSelected;
    this.ivIcon = ivIcon;
    this.separator = separator;
    this.tvName = tvName;
    this.tvPackage = tvPackage;
    this.tvSize = tvSize;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemApkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemApkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_apk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemApkBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // No lookup happens here: the root view is the apk_list_item view. A root that is not a
      // ConstraintLayout throws ClassCastException at this cast, before any id is checked.
      ConstraintLayout apkListItem = (ConstraintLayout) rootView;

      // From here, id follows each child lookup, so a break leaves it naming the first child that
      // is absent.
      id = R.id.checkSelected;
      CheckBox checkSelected = ViewBindings.findChildViewById(rootView, id);
      if (checkSelected == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPackage;
      TextView tvPackage = ViewBindings.findChildViewById(rootView, id);
      if (tvPackage == null) {
        break missingId;
      }

      id = R.id.tvSize;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      // The root is passed twice, once as the private root and once as apkListItem, so both fields
      // point to one view.
      return new ItemApkBinding((ConstraintLayout) rootView, apkListItem, checkSelected, ivIcon,
          separator, tvName, tvPackage, tvSize);
    }
    // Example: if tvPackage is absent, the tvName lookup succeeds, id stays R.id.tvPackage, and
    // the message ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
