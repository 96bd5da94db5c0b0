package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

/**
 * Binds the status section card. DeviceFragmentBinding creates it from the view it finds under
 * include_status.
 */
public final class DeviceSectionStatusBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView cvAndroid;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final FrameLayout includeStatus;

  @NonNull
  public final TextView tvAndroidTitle;

  @NonNull
  public final TextView tvContent;

  private DeviceSectionStatusBinding(@NonNull FrameLayout rootView, @NonNull CardView cvAndroid,
      @NonNull ImageView imageView, @NonNull FrameLayout includeStatus,
      @NonNull TextView tvAndroidTitle, @NonNull TextView tvContent) {
    this.rootView = rootView;
    this.cvAndroid = cvAndroid;
    this.imageView = imageView;
    this.includeStatus = includeStatus;
    this.tvAndroidTitle = tvAndroidTitle;
    this.tvContent = tvContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceSectionStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceSectionStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind gets this section's root. A true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.device_section_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceSectionStatusBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.cv_android;
      CardView cvAndroid = ViewBindings.findChildViewById(rootView, id);
      if (cvAndroid == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // When bound from DeviceFragmentBinding, rootView is the view found under include_status.
      // So this field is the root itself and not a child lookup. rootView must be a FrameLayout,
      // or the cast throws.
      FrameLayout includeStatus = (FrameLayout) rootView;

      id = R.id.tv_android_title;
      TextView tvAndroidTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAndroidTitle == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      // An instance is built only after cv_android, imageView, tv_android_title and tv_content
      // were all found, in that order.
      return new DeviceSectionStatusBinding((FrameLayout) rootView, cvAndroid, imageView,
          includeStatus, tvAndroidTitle, tvContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
