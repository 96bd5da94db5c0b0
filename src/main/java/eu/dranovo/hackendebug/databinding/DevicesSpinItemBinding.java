/*
 * Binds the devices_spin_item layout, one row of the devices spinner, to typed fields: an
 * ImageView and two TextViews under a ConstraintLayout root. The inflate overloads create the row
 * and pass it to bind. bind finds iv_dir, tv_device and tv_new in that order, and returns a
 * binding only when all three are present. Otherwise it throws NullPointerException naming the
 * first missing id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

/**
 * Class for representing and binding single device item of the devices spin
 */

public final class DevicesSpinItemBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView ivDir;

    @NonNull
    public final TextView tvDevice;

    @NonNull
    public final TextView tvNew;

    private DevicesSpinItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivDir,
            @NonNull TextView tvDevice, @NonNull TextView tvNew) {
        this.rootView = rootView;
        this.ivDir = ivDir;
        this.tvDevice = tvDevice;
        this.tvNew = tvNew;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DevicesSpinItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach, so the row gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DevicesSpinItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching; parent only shapes layout params here.
        // The attach step calls addView on parent, so it must be non-null when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.devices_spin_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DevicesSpinItemBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be named in the exception.
        int id;
        // A break leaves this block for the throw with id still set to the failed lookup. For
        // example, if tv_new is absent, id is R.id.tv_new, and the exception names that resource
        // even though iv_dir and tv_device were found.
        missingId: {
            id = R.id.iv_dir;
            ImageView ivDir = ViewBindings.findChildViewById(rootView, id);
            if (ivDir == null) {
                break missingId;
            }

            id = R.id.tv_device;
            TextView tvDevice = ViewBindings.findChildViewById(rootView, id);
            if (tvDevice == null) {
                break missingId;
            }

            id = R.id.tv_new;
            TextView tvNew = ViewBindings.findChildViewById(rootView, id);
            if (tvNew == null) {
                break missingId;
            }

            // The root is cast here only after all lookups succeed. A root that is not a
            // ConstraintLayout throws ClassCastException at this point.
            return new DevicesSpinItemBinding((ConstraintLayout) rootView, ivDir, tvDevice, tvNew);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
