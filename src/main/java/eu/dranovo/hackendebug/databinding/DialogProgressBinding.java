/*
 * Inflates dialog_progress and exposes its cancel button, a separator view, a ProgressBar and a
 * title TextView as typed fields. inflate creates the view tree and passes it to bind, which
 * checks the four IDs in order and either constructs the binding or throws, naming the first ID it
 * could not find. getRoot returns the ConstraintLayout root for display.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogProgressBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button butCancel;

    /**
     * Typed as plain View, so a view of any class with this ID passes the lookup.
     */
    @NonNull
    public final View separator;

    /**
     * Holds the ProgressBar found under R.id.tvDisclaimerMsg; its type comes from the lookup in
     * bind, not from the ID.
     */
    @NonNull
    public final ProgressBar tvDisclaimerMsg;

    @NonNull
    public final TextView tvTitle;

    private DialogProgressBinding(@NonNull ConstraintLayout rootView, @NonNull Button butCancel,
            @NonNull View separator, @NonNull ProgressBar tvDisclaimerMsg,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.butCancel = butCancel;
        this.separator = separator;
        this.tvDisclaimerMsg = tvDisclaimerMsg;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies LayoutParams here; attaching is the separate addView step, which
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogProgressBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // The lookup order butCancel, separator, tvDisclaimerMsg, tvTitle decides which ID is
        // reported when several are missing. With only separator and tvTitle absent, the break
        // happens at separator, and the message names separator.
        missingId: {
            id = R.id.butCancel;
            Button butCancel = ViewBindings.findChildViewById(rootView, id);
            if (butCancel == null) {
                break missingId;
            }

            id = R.id.separator;
            View separator = ViewBindings.findChildViewById(rootView, id);
            if (separator == null) {
                break missingId;
            }

            id = R.id.tvDisclaimerMsg;
            ProgressBar tvDisclaimerMsg = ViewBindings.findChildViewById(rootView, id);
            if (tvDisclaimerMsg == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout for this cast to succeed.
            return new DialogProgressBinding((ConstraintLayout) rootView, butCancel, separator,
                    tvDisclaimerMsg, tvTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
