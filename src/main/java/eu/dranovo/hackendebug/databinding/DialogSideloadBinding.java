/*
 * Inflates dialog_sideload and holds typed references to an action button, a ScrollView, a result
 * TextView and a title TextView. inflate hands the new tree to bind, which finds each view by ID
 * in a fixed order and then either builds the binding or throws. The binding keeps the root
 * ConstraintLayout for getRoot.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogSideloadBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button butAction;

    /**
     * scrollView and tvSideloadResult are each looked up by their own ID anywhere under the root,
     * so the binding does not depend on how they are nested.
     */
    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final TextView tvSideloadResult;

    @NonNull
    public final TextView tvTitle;

    private DialogSideloadBinding(@NonNull ConstraintLayout rootView, @NonNull Button butAction,
            @NonNull ScrollView scrollView, @NonNull TextView tvSideloadResult,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.butAction = butAction;
        this.scrollView = scrollView;
        this.tvSideloadResult = tvSideloadResult;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSideloadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSideloadBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, the returned view is the inflated root; attachToParent then
        // decides on its own whether parent.addView runs, and that call needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_sideload, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSideloadBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // The four lookups share one failure path: a null result breaks here with id set to that
        // view's ID. If butAction and scrollView exist but tvSideloadResult does not, the
        // exception names tvSideloadResult, and tvTitle is never searched.
        missingId: {
            id = R.id.butAction;
            Button butAction = ViewBindings.findChildViewById(rootView, id);
            if (butAction == null) {
                break missingId;
            }

            id = R.id.scrollView;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.tvSideloadResult;
            TextView tvSideloadResult = ViewBindings.findChildViewById(rootView, id);
            if (tvSideloadResult == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout; any other class fails here with
            // ClassCastException.
            return new DialogSideloadBinding((ConstraintLayout) rootView, butAction, scrollView,
                    tvSideloadResult, tvTitle);
        }
        // The message carries the resource name of the missing ID, for example
        // "eu.dranovo.hackendebug:id/tvTitle".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
