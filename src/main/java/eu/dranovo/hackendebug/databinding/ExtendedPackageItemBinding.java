/*
 * Inflates extended_package_item, a CardView holding four ImageButtons, two ImageViews and two
 * TextViews, and keeps typed references to them. inflate creates the tree and hands it to bind,
 * which resolves the eight IDs in a fixed order and then either builds the binding or throws,
 * naming the first missing ID. Unlike the dialog bindings, its root is a CardView, so getRoot
 * returns that type and bind casts the root to it.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ExtendedPackageItemBinding implements ViewBinding {

    /**
     * bind casts the passed view to CardView to fill this field, so a root of another class fails
     * with ClassCastException.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final ImageButton butPull;

    /**
     * Found under R.id.ib_3dot; the snake-case IDs map to camel-case fields, so searching the
     * layout for a field needs the underscored form.
     */
    @NonNull
    public final ImageButton ib3dot;

    @NonNull
    public final ImageButton ibLaunch;

    @NonNull
    public final ImageButton ibRemove;

    /**
     * Both package flags are plain ImageView references; nothing in this class sets their
     * visibility or image.
     */
    @NonNull
    public final ImageView ivPackageDisabled;

    @NonNull
    public final ImageView ivSystemPackage;

    @NonNull
    public final TextView tvLabel;

    @NonNull
    public final TextView tvPackageItem;

    private ExtendedPackageItemBinding(@NonNull CardView rootView, @NonNull ImageButton butPull,
            @NonNull ImageButton ib3dot, @NonNull ImageButton ibLaunch,
            @NonNull ImageButton ibRemove, @NonNull ImageView ivPackageDisabled,
            @NonNull ImageView ivSystemPackage, @NonNull TextView tvLabel,
            @NonNull TextView tvPackageItem) {
        this.rootView = rootView;
        this.butPull = butPull;
        this.ib3dot = ib3dot;
        this.ibLaunch = ibLaunch;
        this.ibRemove = ibRemove;
        this.ivPackageDisabled = ivPackageDisabled;
        this.ivSystemPackage = ivSystemPackage;
        this.tvLabel = tvLabel;
        this.tvPackageItem = tvPackageItem;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ExtendedPackageItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the inflater creates no LayoutParams for the card, so its layout_
        // attributes are not applied here.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ExtendedPackageItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false gives the card LayoutParams from parent and
        // returns the card itself. If attachToParent is true, the card is then added, which needs
        // a non-null parent.
        View root = inflater.inflate(R.layout.extended_package_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ExtendedPackageItemBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Eight lookups run in field order, and the first null breaks out with id set to that ID.
        // If but_pull, ib_3dot and ib_launch exist but ib_remove does not, the message names
        // ib_remove, and the remaining four views are not searched.
        missingId: {
            id = R.id.but_pull;
            // The result is cast to ImageButton at assignment, so a view of another class with
            // this ID throws ClassCastException rather than the missing-view exception.
            ImageButton butPull = ViewBindings.findChildViewById(rootView, id);
            if (butPull == null) {
                break missingId;
            }

            id = R.id.ib_3dot;
            ImageButton ib3dot = ViewBindings.findChildViewById(rootView, id);
            if (ib3dot == null) {
                break missingId;
            }

            id = R.id.ib_launch;
            ImageButton ibLaunch = ViewBindings.findChildViewById(rootView, id);
            if (ibLaunch == null) {
                break missingId;
            }

            id = R.id.ib_remove;
            ImageButton ibRemove = ViewBindings.findChildViewById(rootView, id);
            if (ibRemove == null) {
                break missingId;
            }

            id = R.id.iv_package_disabled;
            ImageView ivPackageDisabled = ViewBindings.findChildViewById(rootView, id);
            if (ivPackageDisabled == null) {
                break missingId;
            }

            id = R.id.iv_system_package;
            ImageView ivSystemPackage = ViewBindings.findChildViewById(rootView, id);
            if (ivSystemPackage == null) {
                break missingId;
            }

            id = R.id.tv_label;
            TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvLabel == null) {
                break missingId;
            }

            id = R.id.tv_package_item;
            TextView tvPackageItem = ViewBindings.findChildViewById(rootView, id);
            if (tvPackageItem == null) {
                break missingId;
            }

            // Built only after all eight views were found.
            return new ExtendedPackageItemBinding((CardView) rootView, butPull, ib3dot, ibLaunch,
                    ibRemove, ivPackageDisabled, ivSystemPackage, tvLabel, tvPackageItem);
        }
        // The exception names the first missing ID, for example
        // "eu.dranovo.hackendebug:id/ib_launch".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
