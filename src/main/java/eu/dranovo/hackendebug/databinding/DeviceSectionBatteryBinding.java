/*
 * Binds the device_section_battery layout to typed fields, so callers reach its views without
 * looking them up. Either inflate overload builds the view tree and passes it to bind. bind
 * resolves each required child by id in a fixed order, then either returns a binding that holds
 * them all or throws naming the first id it could not find. includeBattery and the root field end
 * up holding the same FrameLayout, the root view itself.
 */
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
 * Class for representing and binding device section battery info
 */
public final class DeviceSectionBatteryBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final CardView cvAndroid;

    @NonNull
    public final ImageView imageView;

    /**
     * Holds the same object as rootView, because bind fills both from the root cast to FrameLayout
     * rather than from a child lookup.
     */
    @NonNull
    public final FrameLayout includeBattery;

    @NonNull
    public final TextView tvAndroidTitle;

    @NonNull
    public final TextView tvContent;

    private DeviceSectionBatteryBinding(@NonNull FrameLayout rootView, @NonNull CardView cvAndroid,
            @NonNull ImageView imageView, @NonNull FrameLayout includeBattery,
            @NonNull TextView tvAndroidTitle, @NonNull TextView tvContent) {
        this.rootView = rootView;
        this.cvAndroid = cvAndroid;
        this.imageView = imageView;
        this.includeBattery = includeBattery;
        this.tvAndroidTitle = tvAndroidTitle;
        this.tvContent = tvContent;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DeviceSectionBatteryBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach, so the root gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DeviceSectionBatteryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told never to attach (third argument false), while parent still supplies
        // layout params. Attaching is done by hand below, so attachToParent true needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.device_section_battery, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DeviceSectionBatteryBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be named in the exception.
        int id;
        // A break from this labeled block skips the return and falls through to the throw, with id
        // still set to the lookup that failed. For example, a missing tv_content leaves id at
        // R.id.tv_content, and the message ends in its resource name, such as
        // eu.dranovo.hackendebug:id/tv_content.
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

            // This step does no lookup and uses the root itself. The cast throws
            // ClassCastException if the layout's root is not a FrameLayout.
            FrameLayout includeBattery = (FrameLayout) rootView;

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

            return new DeviceSectionBatteryBinding((FrameLayout) rootView, cvAndroid, imageView,
                    includeBattery, tvAndroidTitle, tvContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
