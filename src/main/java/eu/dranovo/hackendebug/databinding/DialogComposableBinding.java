/*
 * Binds the dialog_composable layout, a ConstraintLayout that hosts a single ComposeView, to typed
 * fields. The inflate overloads create the tree and hand it to bind. bind requires the
 * composeViewAbout child and throws, naming that id, if it is absent.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

/**
 * Class for representing and binding compose view for about
 */

public final class DialogComposableBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The one required child, which bind finds by id beneath the root.
     */
    @NonNull
    public final ComposeView composeViewAbout;

    private DialogComposableBinding(@NonNull ConstraintLayout rootView,
            @NonNull ComposeView composeViewAbout) {
        this.rootView = rootView;
        this.composeViewAbout = composeViewAbout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogComposableBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogComposableBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, and attaching is done by hand after it. A true
        // attachToParent therefore needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_composable, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogComposableBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be named in the exception.
        int id;
        // If the lookup fails, the break skips the return and reaches the throw with id still
        // equal to R.id.composeViewAbout, so the message names that resource.
        missingId: {
            id = R.id.composeViewAbout;
            ComposeView composeViewAbout = ViewBindings.findChildViewById(rootView, id);
            if (composeViewAbout == null) {
                break missingId;
            }

            // The root is cast only after the child is found. A root that is not a
            // ConstraintLayout throws ClassCastException here.
            return new DialogComposableBinding((ConstraintLayout) rootView, composeViewAbout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
