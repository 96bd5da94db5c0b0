/*
 * Binds the device_section_cpu layout to typed fields: a card, an image, a title and a content
 * text, plus the root. The inflate overloads create the view tree and pass it to bind. bind looks
 * up cv_android, imageView, tv_android_title and tv_content in that order, and stops at the first
 * one it cannot find. includeCpu is not a child lookup; it is the root cast to FrameLayout, so it
 * and getRoot return the same view.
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
 * Class for representing and binding device section CPU info
 */
public final class DeviceSectionCpuBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final CardView cvAndroid;

    @NonNull
    public final ImageView imageView;

    /**
     * Holds the same view as rootView, because bind assigns both from the root.
     */
    @NonNull
    public final FrameLayout includeCpu;

    @NonNull
    public final TextView tvAndroidTitle;

    @NonNull
    public final TextView tvContent;

    private DeviceSectionCpuBinding(@NonNull FrameLayout rootView, @NonNull CardView cvAndroid,
            @NonNull ImageView imageView, @NonNull FrameLayout includeCpu,
            @NonNull TextView tvAndroidTitle, @NonNull TextView tvContent) {
        this.rootView = rootView;
        this.cvAndroid = cvAndroid;
        this.imageView = imageView;
        this.includeCpu = includeCpu;
        this.tvAndroidTitle = tvAndroidTitle;
        this.tvContent = tvContent;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DeviceSectionCpuBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with a null parent and attachToParent false, so no container layout params are
        // applied to the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DeviceSectionCpuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here keeps the inflater from attaching while parent can still shape the
        // layout params. The manual addView that follows is why a true attachToParent needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.device_section_cpu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DeviceSectionCpuBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be named in the exception.
        int id;
        // Every failed lookup breaks out of this block to the throw below, with id naming the view
        // that failed. Because the lookups run in order, only the first missing view is reported,
        // even if later ones are also absent.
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

            // The root is cast directly, so a layout whose root is not a FrameLayout fails here
            // with ClassCastException rather than with the missing-view message.
            FrameLayout includeCpu = (FrameLayout) rootView;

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

            return new DeviceSectionCpuBinding((FrameLayout) rootView, cvAndroid, imageView,
                    includeCpu, tvAndroidTitle, tvContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
