/*
 * Wraps the device_section_sensors layout in a binding that keeps only its root ConstraintLayout
 * and looks up no children. The inflate overloads create the tree and pass it to bind, which
 * checks for null and casts. A root of any other type fails at that cast with ClassCastException.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import eu.dranovo.hackendebug.R;

/**
 * Class for representing and binding device section sensors info
 */

public final class DeviceSectionSensorsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    private DeviceSectionSensorsBinding(@NonNull ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DeviceSectionSensorsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with a null parent and no attach.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DeviceSectionSensorsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching happens here by hand rather than through the inflater, so attachToParent true
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.device_section_sensors, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DeviceSectionSensorsBinding bind(@NonNull View rootView) {
        // The parameter is annotated NonNull, but callers that ignore the annotation can still
        // pass null. Without this check, a null would pass the cast and be stored as the root.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new DeviceSectionSensorsBinding((ConstraintLayout) rootView);
    }
}
