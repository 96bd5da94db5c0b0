/*
 * Binds the device_section_display layout to typed fields so the display card's title, content
 * text and image can be reached directly. inflate creates the tree and then calls bind, which
 * finds each required child under the root by id. bind returns a binding only when every child is
 * present; otherwise it throws NullPointerException with the resource name of the first missing
 * id. includeDisplay is filled from the root itself, so it aliases rootView.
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
 * Class for representing and binding device section display info
 */

public final class DeviceSectionDisplayBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final CardView cvAndroid;

    @NonNull
    public final ImageView imageView;

    /**
     * The same FrameLayout as rootView, because bind fills it from the root rather than from a
     * child.
     */
    @NonNull
    public final FrameLayout includeDisplay;

    @NonNull
    public final TextView tvAndroidTitle;

    @NonNull
    public final TextView tvContent;

    private DeviceSectionDisplayBinding(@NonNull FrameLayout rootView,
            @NonNull CardView cvAndroid, @NonNull ImageView imageView,
            @NonNull FrameLayout includeDisplay, @NonNull TextView tvAndroidTitle,
            @NonNull TextView tvContent) {
        this.rootView = rootView;
        this.cvAndroid = cvAndroid;
        this.imageView = imageView;
        this.includeDisplay = includeDisplay;
        this.tvAndroidTitle = tvAndroidTitle;
        this.tvContent = tvContent;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DeviceSectionDisplayBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach; the root's layout params then come only from the
        // layout itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DeviceSectionDisplayBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches here. parent only informs layout params, and the attach step
        // below calls addView on parent, so attachToParent true with a null parent is not allowed.
        View root = inflater.inflate(R.layout.device_section_display, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DeviceSectionDisplayBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be named in the exception.
        int id;
        // Breaking from this label jumps past the return to the throw, where id still holds the
        // failed lookup. For example, a missing imageView ends with id equal to R.id.imageView,
        // and the message names that entry.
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

            // The cast throws ClassCastException if the root is not a FrameLayout; no child is
            // searched for this field.
            FrameLayout includeDisplay = (FrameLayout) rootView;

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

            return new DeviceSectionDisplayBinding((FrameLayout) rootView, cvAndroid, imageView,
                    includeDisplay, tvAndroidTitle, tvContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
