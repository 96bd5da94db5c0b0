/*
 * Wraps the backup_package_item layout, a ConstraintLayout holding one package checkbox. Both
 * inflate overloads build the layout and call bind, which finds the checkbox by id or throws a
 * NullPointerException naming check_package.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class BackupPackageItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkPackage;

  private BackupPackageItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox checkPackage) {
    this.rootView = rootView;
    this.checkPackage = checkPackage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackupPackageItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays detached and gets no container-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackupPackageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.backup_package_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackupPackageItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    missingId: {
      // This is the only lookup, so a missing-view exception here always names check_package.
      id = R.id.check_package;
      CheckBox checkPackage = ViewBindings.findChildViewById(rootView, id);
      if (checkPackage == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ConstraintLayout, and any other root throws
      // ClassCastException.
      return new BackupPackageItemBinding((ConstraintLayout) rootView, checkPackage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
