/*
 * Inflates the dialog_pair layout and holds typed references to its pairing-form views: two
 * buttons, three text inputs with their TextInputLayout wrappers, a ScrollView and three
 * TextViews. Both inflate overloads end in bind, which looks up each required ID under the root
 * and then either builds the binding or throws. Callers can also call bind directly on an already
 * inflated view, then read the public fields and show getRoot. All references are set at
 * construction, so a binding stays tied to the one view tree it was built from.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.dranovo.hackendebug.R;

public final class DialogPairBinding implements ViewBinding {

    /**
     * Exposed only through getRoot; bind fills it by casting the passed view to ConstraintLayout,
     * so a root of another class fails there with ClassCastException.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton butPair;

    @NonNull
    public final MaterialButton butQrCode;

    @NonNull
    public final TextInputEditText etCode;

    @NonNull
    public final TextInputEditText etIpAddress;

    @NonNull
    public final TextInputEditText etPort;

    @NonNull
    public final ScrollView scrollViewContent;

    /**
     * Each input has both a TextInputLayout field and a TextInputEditText field, each found by its
     * own ID, so a layout change must keep both IDs present.
     */
    @NonNull
    public final TextInputLayout tilCode;

    @NonNull
    public final TextInputLayout tilIpAddress;

    @NonNull
    public final TextInputLayout tilPort;

    @NonNull
    public final TextView tvInstructions;

    @NonNull
    public final TextView tvPairTitle;

    @NonNull
    public final TextView tvSubtitle;

    /**
     * Private: instances come only from bind, after every argument has been found non-null.
     */
    private DialogPairBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton butPair,
            @NonNull MaterialButton butQrCode, @NonNull TextInputEditText etCode,
            @NonNull TextInputEditText etIpAddress, @NonNull TextInputEditText etPort,
            @NonNull ScrollView scrollViewContent, @NonNull TextInputLayout tilCode,
            @NonNull TextInputLayout tilIpAddress, @NonNull TextInputLayout tilPort,
            @NonNull TextView tvInstructions, @NonNull TextView tvPairTitle,
            @NonNull TextView tvSubtitle) {
        this.rootView = rootView;
        this.butPair = butPair;
        this.butQrCode = butQrCode;
        this.etCode = etCode;
        this.etIpAddress = etIpAddress;
        this.etPort = etPort;
        this.scrollViewContent = scrollViewContent;
        this.tilCode = tilCode;
        this.tilIpAddress = tilIpAddress;
        this.tilPort = tilPort;
        this.tvInstructions = tvInstructions;
        this.tvPairTitle = tvPairTitle;
        this.tvSubtitle = tvSubtitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false): the root is not attached and gets no LayoutParams
     * from a container.
     */
    @NonNull
    public static DialogPairBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPairBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build LayoutParams for the root
        // from parent, while returning the inflated root itself; attaching is left to the addView
        // below, which needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_pair, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPairBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each failed lookup breaks out past the return to the shared throw, and id still holds
        // the ID just assigned, which is the one that was missing. For example, if butPair is
        // found but butQrCode is not, id is R.id.butQrCode at the break, and the later lookups
        // never run.
        missingId: {
            id = R.id.butPair;
            // A null result means the ID is absent; the found view is cast to the declared type at
            // assignment, so a view of another class with this ID throws ClassCastException
            // instead of reaching the throw below.
            MaterialButton butPair = ViewBindings.findChildViewById(rootView, id);
            if (butPair == null) {
                break missingId;
            }

            id = R.id.butQrCode;
            MaterialButton butQrCode = ViewBindings.findChildViewById(rootView, id);
            if (butQrCode == null) {
                break missingId;
            }

            id = R.id.etCode;
            TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
            if (etCode == null) {
                break missingId;
            }

            id = R.id.etIpAddress;
            TextInputEditText etIpAddress = ViewBindings.findChildViewById(rootView, id);
            if (etIpAddress == null) {
                break missingId;
            }

            id = R.id.etPort;
            TextInputEditText etPort = ViewBindings.findChildViewById(rootView, id);
            if (etPort == null) {
                break missingId;
            }

            id = R.id.scrollViewContent;
            ScrollView scrollViewContent = ViewBindings.findChildViewById(rootView, id);
            if (scrollViewContent == null) {
                break missingId;
            }

            id = R.id.tilCode;
            TextInputLayout tilCode = ViewBindings.findChildViewById(rootView, id);
            if (tilCode == null) {
                break missingId;
            }

            id = R.id.tilIpAddress;
            TextInputLayout tilIpAddress = ViewBindings.findChildViewById(rootView, id);
            if (tilIpAddress == null) {
                break missingId;
            }

            id = R.id.tilPort;
            TextInputLayout tilPort = ViewBindings.findChildViewById(rootView, id);
            if (tilPort == null) {
                break missingId;
            }

            id = R.id.tvInstructions;
            TextView tvInstructions = ViewBindings.findChildViewById(rootView, id);
            if (tvInstructions == null) {
                break missingId;
            }

            id = R.id.tvPairTitle;
            TextView tvPairTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvPairTitle == null) {
                break missingId;
            }

            id = R.id.tvSubtitle;
            TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSubtitle == null) {
                break missingId;
            }

            // Reached only when all twelve lookups succeeded.
            return new DialogPairBinding((ConstraintLayout) rootView, butPair, butQrCode, etCode,
                    etIpAddress, etPort, scrollViewContent, tilCode, tilIpAddress, tilPort,
                    tvInstructions, tvPairTitle, tvSubtitle);
        }
        // getResourceName returns the full "package:type/entry" form, for example
        // "eu.dranovo.hackendebug:id/butPair".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
