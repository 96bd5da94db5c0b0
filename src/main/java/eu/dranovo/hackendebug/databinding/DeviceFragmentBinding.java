/*
 * Binds the device_fragment layout. Its SwipeRefreshLayout root holds a card view with a title, a
 * message and two buttons, plus five included sections. bind looks up each plain child by id. For
 * each included section it finds the section's root view by id, passes it to that section's own
 * bind, and keeps the returned binding as a field. The root doubles as swiperefresh. A missing
 * view ends binding with a NullPointerException naming its id; otherwise getRoot leads to a tree
 * of bindings.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DeviceFragmentBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final Button butKioskgridDismiss;

  @NonNull
  public final Button butKioskgridLearnMore;

  @NonNull
  public final CardView cardKioskgridPromo;

  /**
   * A nested binding: the section's views are reached through its fields, built by
   * DeviceSectionAndroidBinding.bind from the view found under R.id.include_android.
   */
  @NonNull
  public final DeviceSectionAndroidBinding includeAndroid;

  @NonNull
  public final DeviceSectionBatteryBinding includeBattery;

  @NonNull
  public final DeviceSectionCpuBinding includeCpu;

  @NonNull
  public final DeviceSectionDisplayBinding includeDisplay;

  @NonNull
  public final DeviceSectionStatusBinding includeStatus;

  /**
   * The same object as rootView; bind assigns the cast root here instead of looking it up.
   */
  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  @NonNull
  public final TextView tvKioskgridMessage;

  @NonNull
  public final TextView tvKioskgridTitle;

  private DeviceFragmentBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull Button butKioskgridDismiss, @NonNull Button butKioskgridLearnMore,
      @NonNull CardView cardKioskgridPromo, @NonNull DeviceSectionAndroidBinding includeAndroid,
      @NonNull DeviceSectionBatteryBinding includeBattery, @NonNull DeviceSectionCpuBinding includeCpu,
      @NonNull DeviceSectionDisplayBinding includeDisplay, @NonNull DeviceSectionStatusBinding includeStatus,
      @NonNull SwipeRefreshLayout swiperefresh, @NonNull TextView tvKioskgridMessage,
      @NonNull TextView tvKioskgridTitle) {
    this.rootView = rootView;
    this.butKioskgridDismiss = butKioskgridDismiss;
    this.butKioskgridLearnMore = butKioskgridLearnMore;
    this.cardKioskgridPromo = cardKioskgridPromo;
    this.includeAndroid = includeAndroid;
    this.includeBattery = includeBattery;
    this.includeCpu = includeCpu;
    this.includeDisplay = includeDisplay;
    this.includeStatus = includeStatus;
    this.swiperefresh = swiperefresh;
    this.tvKioskgridMessage = tvKioskgridMessage;
    this.tvKioskgridTitle = tvKioskgridTitle;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag is not passed to the inflater. Attaching happens below, so bind always sees the
    // SwipeRefreshLayout root; a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.device_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.but_kioskgrid_dismiss;
      Button butKioskgridDismiss = ViewBindings.findChildViewById(rootView, id);
      if (butKioskgridDismiss == null) {
        break missingId;
      }

      id = R.id.but_kioskgrid_learn_more;
      Button butKioskgridLearnMore = ViewBindings.findChildViewById(rootView, id);
      if (butKioskgridLearnMore == null) {
        break missingId;
      }

      id = R.id.card_kioskgrid_promo;
      CardView cardKioskgridPromo = ViewBindings.findChildViewById(rootView, id);
      if (cardKioskgridPromo == null) {
        break missingId;
      }

      id = R.id.include_android;
      // The view found here is the root of the included section, not a typed widget. It is kept as
      // View and handed to the section's bind below.
      View includeAndroid = ViewBindings.findChildViewById(rootView, id);
      if (includeAndroid == null) {
        break missingId;
      }
      // Runs only after the null check, so the section's bind never receives null. Anything it
      // throws leaves this method directly and is not turned into this method's missing-id
      // message.
      DeviceSectionAndroidBinding binding_includeAndroid = DeviceSectionAndroidBinding.bind(includeAndroid);

      id = R.id.include_battery;
      View includeBattery = ViewBindings.findChildViewById(rootView, id);
      if (includeBattery == null) {
        break missingId;
      }
      DeviceSectionBatteryBinding binding_includeBattery = DeviceSectionBatteryBinding.bind(includeBattery);

      id = R.id.include_cpu;
      View includeCpu = ViewBindings.findChildViewById(rootView, id);
      if (includeCpu == null) {
        break missingId;
      }
      DeviceSectionCpuBinding binding_includeCpu = DeviceSectionCpuBinding.bind(includeCpu);

      id = R.id.include_display;
      View includeDisplay = ViewBindings.findChildViewById(rootView, id);
      if (includeDisplay == null) {
        break missingId;
      }
      DeviceSectionDisplayBinding binding_includeDisplay = DeviceSectionDisplayBinding.bind(includeDisplay);

      id = R.id.include_status;
      View includeStatus = ViewBindings.findChildViewById(rootView, id);
      if (includeStatus == null) {
        break missingId;
      }
      DeviceSectionStatusBinding binding_includeStatus = DeviceSectionStatusBinding.bind(includeStatus);

      // Cast without a lookup, so it cannot be missing. A root that is not a SwipeRefreshLayout
      // throws ClassCastException here, after all five sections have already been bound.
      SwipeRefreshLayout swiperefresh = (SwipeRefreshLayout) rootView;

      // For example, if every earlier view is found but this message text view is absent, id holds
      // its id, the title lookup never runs, and the exception names this id.
      id = R.id.tv_kioskgrid_message;
      TextView tvKioskgridMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvKioskgridMessage == null) {
        break missingId;
      }

      id = R.id.tv_kioskgrid_title;
      TextView tvKioskgridTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvKioskgridTitle == null) {
        break missingId;
      }

      // Passes the nested bindings rather than the raw include views, and passes swiperefresh
      // alongside the same root.
      return new DeviceFragmentBinding((SwipeRefreshLayout) rootView, butKioskgridDismiss,
          butKioskgridLearnMore, cardKioskgridPromo, binding_includeAndroid, binding_includeBattery,
          binding_includeCpu, binding_includeDisplay, binding_includeStatus, swiperefresh,
          tvKioskgridMessage, tvKioskgridTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
