/*
 * Inflates dialog_qr_code_pairing and gives typed access to its close button, an ImageView and a
 * title TextView. Callers use inflate or bind, then the public fields and getRoot. bind checks all
 * three IDs and throws a NullPointerException naming the first one it cannot find.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class DialogQrCodePairingBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button butClose;

    /**
     * Only the ImageView reference; nothing in this class sets its image.
     */
    @NonNull
    public final ImageView ivQrCode;

    @NonNull
    public final TextView tvTitle;

    private DialogQrCodePairingBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button butClose, @NonNull ImageView ivQrCode, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.butClose = butClose;
        this.ivQrCode = ivQrCode;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogQrCodePairingBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is neither attached nor given LayoutParams from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogQrCodePairingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_qr_code_pairing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogQrCodePairingBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // id is reassigned before each lookup, so after a break it still names the view that
        // failed. The code after this block runs only on such a break.
        missingId: {
            id = R.id.butClose;
            Button butClose = ViewBindings.findChildViewById(rootView, id);
            if (butClose == null) {
                break missingId;
            }

            id = R.id.ivQrCode;
            ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
            if (ivQrCode == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // Three successful lookups lead here; the root must be a ConstraintLayout for the cast
            // to succeed.
            return new DialogQrCodePairingBinding((ConstraintLayout) rootView, butClose, ivQrCode,
                    tvTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
