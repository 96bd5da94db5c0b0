/*
 * Inflates extended_package_item_with_icon, a CardView holding four ImageButtons, three ImageViews
 * and two TextViews, and keeps typed references to them. It matches ExtendedPackageItemBinding
 * except for the extra ivIcon field and lookup. inflate passes the new tree to bind, which
 * resolves the nine IDs in order and then either builds the binding or throws, naming the first
 * one missing. getRoot returns the CardView.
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

public final class ExtendedPackageItemWithIconBinding implements ViewBinding {

    /**
     * bind fills this by casting the passed root to CardView, so the layout's top view must be a
     * CardView.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final ImageButton butPull;

    @NonNull
    public final ImageButton ib3dot;

    @NonNull
    public final ImageButton ibLaunch;

    @NonNull
    public final ImageButton ibRemove;

    /**
     * Found under the camel-case ID R.id.ivIcon, unlike the underscored IDs of the other fields.
     */
    @NonNull
    public final ImageView ivIcon;

    @NonNull
    public final ImageView ivPackageDisabled;

    @NonNull
    public final ImageView ivSystemPackage;

    @NonNull
    public final TextView tvLabel;

    @NonNull
    public final TextView tvPackageItem;

    /**
     * Private; only bind calls it, after each of the nine views has been found.
     */
    private ExtendedPackageItemWithIconBinding(@NonNull CardView rootView,
            @NonNull ImageButton butPull, @NonNull ImageButton ib3dot,
            @NonNull ImageButton ibLaunch, @NonNull ImageButton ibRemove, @NonNull ImageView ivIcon,
            @NonNull ImageView ivPackageDisabled, @NonNull ImageView ivSystemPackage,
            @NonNull TextView tvLabel, @NonNull TextView tvPackageItem) {
        this.rootView = rootView;
        this.butPull = butPull;
        this.ib3dot = ib3dot;
        this.ibLaunch = ibLaunch;
        this.ibRemove = ibRemove;
        this.ivIcon = ivIcon;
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
    public static ExtendedPackageItemWithIconBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is not attached and gets no LayoutParams from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ExtendedPackageItemWithIconBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies LayoutParams at inflation. Attaching happens in the addView below,
        // which needs parent non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.extended_package_item_with_icon, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so a missing ID throws even though the card may already be
        // in parent.
        return bind(root);
    }

    @NonNull
    public static ExtendedPackageItemWithIconBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each null lookup breaks to the throw with id holding the ID that failed. ivIcon is
        // looked up fifth: a layout with the four buttons but no ivIcon reports R.id.ivIcon, and
        // the four views after it are not searched.
        missingId: {
            id = R.id.but_pull;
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

            id = R.id.ivIcon;
            // The found view is cast to ImageView at assignment, so a view of another class under
            // this ID throws ClassCastException instead of reaching the throw below.
            ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivIcon == null) {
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

            // Reached only when all nine views were found.
            return new ExtendedPackageItemWithIconBinding((CardView) rootView, butPull, ib3dot,
                    ibLaunch, ibRemove, ivIcon, ivPackageDisabled, ivSystemPackage, tvLabel,
                    tvPackageItem);
        }
        // getResourceName gives the package-qualified name of the ID that failed, which goes into
        // the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
