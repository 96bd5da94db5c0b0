/*
 * Binds the devices layout, a ConstraintLayout holding a device Spinner and a connect ImageButton,
 * to typed fields. The inflate overloads build the view tree and pass it to bind. bind looks up
 * ib_connect_to and then spin_devices, and throws naming the first one it cannot find.
 * includeDevices is the root itself cast to ConstraintLayout, so it and getRoot return the same
 * view.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

/**
 * Class for representing and binding spin with devices
 */

public final class DevicesBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageButton ibConnectTo;

    /**
     * Holds the same object as rootView, because bind assigns it from the root, not from a child
     * lookup.
     */
    @NonNull
    public final ConstraintLayout includeDevices;

    @NonNull
    public final Spinner spinDevices;

    private DevicesBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton ibConnectTo,
            @NonNull ConstraintLayout includeDevices, @NonNull Spinner spinDevices) {
        this.rootView = rootView;
        this.ibConnectTo = ibConnectTo;
        this.includeDevices = includeDevices;
        this.spinDevices = spinDevices;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DevicesBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach, so no container layout params reach the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DevicesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, while parent still supplies layout params. The
        // addView below does the attaching, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.devices, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DevicesBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be named in the exception.
        int id;
        // Each failed lookup breaks to the throw after this block, leaving id set to that lookup.
        // For example, a missing spinner gives a message ending in the resource name of
        // spin_devices, such as eu.dranovo.hackendebug:id/spin_devices.
        missingId: {
            id = R.id.ib_connect_to;
            ImageButton ibConnectTo = ViewBindings.findChildViewById(rootView, id);
            if (ibConnectTo == null) {
                break missingId;
            }

            // This step does no lookup. The cast throws ClassCastException if the layout root is
            // not a ConstraintLayout, before spin_devices is searched.
            ConstraintLayout includeDevices = (ConstraintLayout) rootView;

            id = R.id.spin_devices;
            Spinner spinDevices = ViewBindings.findChildViewById(rootView, id);
            if (spinDevices == null) {
                break missingId;
            }

            return new DevicesBinding((ConstraintLayout) rootView, ibConnectTo, includeDevices,
                    spinDevices);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
