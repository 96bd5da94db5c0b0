/*
 * Binds the header_navigation layout's four ImageButton children to typed public fields under a
 * ConstraintLayout root. inflate builds the header and passes its root to bind. bind resolves the
 * buttons by id one after another and returns a binding only if all four are found. Otherwise it
 * throws a NullPointerException naming the first missing id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class HeaderNavigationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton butCommandSection;

  @NonNull
  public final ImageButton butLogcatSection;

  @NonNull
  public final ImageButton butPackageSection;

  @NonNull
  public final ImageButton butProcessSection;

  /**
   * Private; bind is the only caller, and it calls it only after every button lookup has
   * succeeded, so no field is ever null.
   */
  private HeaderNavigationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton butCommandSection, @NonNull ImageButton butLogcatSection,
      @NonNull ImageButton butPackageSection, @NonNull ImageButton butProcessSection) {
    this.rootView = rootView;
    this.butCommandSection = butCommandSection;
    this.butLogcatSection = butLogcatSection;
    this.butPackageSection = butPackageSection;
    this.butProcessSection = butProcessSection;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attaching happens explicitly below and needs
    // parent non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.header_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderNavigationBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress, so a break leaves it pointing at the button that was not
    // found.
    int id;
    missingId: {
      id = R.id.but_command_section;
      ImageButton butCommandSection = ViewBindings.findChildViewById(rootView, id);
      if (butCommandSection == null) {
        break missingId;
      }

      id = R.id.but_logcat_section;
      ImageButton butLogcatSection = ViewBindings.findChildViewById(rootView, id);
      if (butLogcatSection == null) {
        break missingId;
      }

      id = R.id.but_package_section;
      ImageButton butPackageSection = ViewBindings.findChildViewById(rootView, id);
      if (butPackageSection == null) {
        break missingId;
      }

      id = R.id.but_process_section;
      ImageButton butProcessSection = ViewBindings.findChildViewById(rootView, id);
      if (butProcessSection == null) {
        break missingId;
      }

      // The header root is cast, not searched for; a root of another type throws
      // ClassCastException here.
      return new HeaderNavigationBinding((ConstraintLayout) rootView, butCommandSection,
          butLogcatSection, butPackageSection, butProcessSection);
    }
    // Example: without but_package_section, the first two lookups succeed, the third breaks, and
    // the message names but_package_section.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
