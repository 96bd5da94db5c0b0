/*
 * Inflates the eula layout and binds its two buttons, a ScrollView and a TextView to typed fields.
 * bind checks the four IDs and builds the binding when all are present; otherwise it throws,
 * naming the first ID it could not find. getRoot returns the ConstraintLayout root.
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

public final class EulaBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Most fields are camel-case forms of snake-case IDs, for example butAgree is found under
     * R.id.but_agree. scrollView3 uses its ID unchanged, so a search of the layout for a field
     * must use the ID form.
     */
    @NonNull
    public final Button butAgree;

    @NonNull
    public final Button butDisagree;

    @NonNull
    public final ScrollView scrollView3;

    @NonNull
    public final TextView tvEula;

    private EulaBinding(@NonNull ConstraintLayout rootView, @NonNull Button butAgree,
            @NonNull Button butDisagree, @NonNull ScrollView scrollView3,
            @NonNull TextView tvEula) {
        this.rootView = rootView;
        this.butAgree = butAgree;
        this.butDisagree = butDisagree;
        this.scrollView3 = scrollView3;
        this.tvEula = tvEula;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static EulaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EulaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // parent only supplies LayoutParams at inflation; adding the view to parent happens below
        // and needs a non-null parent.
        View root = inflater.inflate(R.layout.eula, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static EulaBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // A null lookup breaks out to the throw with id still holding the ID that failed. For
        // example, a layout without but_disagree produces a message naming but_disagree.
        missingId: {
            id = R.id.but_agree;
            Button butAgree = ViewBindings.findChildViewById(rootView, id);
            if (butAgree == null) {
                break missingId;
            }

            id = R.id.but_disagree;
            Button butDisagree = ViewBindings.findChildViewById(rootView, id);
            if (butDisagree == null) {
                break missingId;
            }

            id = R.id.scrollView3;
            ScrollView scrollView3 = ViewBindings.findChildViewById(rootView, id);
            if (scrollView3 == null) {
                break missingId;
            }

            id = R.id.tv_eula;
            TextView tvEula = ViewBindings.findChildViewById(rootView, id);
            if (tvEula == null) {
                break missingId;
            }

            // Reached only after all four lookups succeed; the root must be a ConstraintLayout.
            return new EulaBinding((ConstraintLayout) rootView, butAgree, butDisagree, scrollView3,
                    tvEula);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
