/*
 * Holds references to one screencap row: a LinearLayout root holding a card, an image, a file-name
 * text and remove and share image buttons. inflate builds R.layout.screencap_item and hands its
 * root to bind. bind looks up the six child ids in field-name order and builds the instance only
 * when all six exist. Otherwise it throws a NullPointerException naming the first missing id. The
 * fields are final, so each row's views stay fixed for the life of the instance.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class ScreencapItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageButton ibRemove;

  @NonNull
  public final ImageButton ibShare;

  @NonNull
  public final ImageView ivImage;

  /**
   * The declared type ConstraintLayout is what bind casts to, so the view under this id must be a
   * ConstraintLayout whatever the field name suggests.
   */
  @NonNull
  public final ConstraintLayout linearLayout2;

  @NonNull
  public final TextView tvFileName;

  private ScreencapItemBinding(@NonNull LinearLayout rootView, @NonNull CardView cardView,
      @NonNull ImageButton ibRemove, @NonNull ImageButton ibShare, @NonNull ImageView ivImage,
      @NonNull ConstraintLayout linearLayout2, @NonNull TextView tvFileName) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.ibRemove = ibRemove;
    this.ibShare = ibShare;
    this.ivImage = ivImage;
    this.linearLayout2 = linearLayout2;
    this.tvFileName = tvFileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreencapItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreencapItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout root is returned because attachToRoot is false. Any parent is used only for its
    // layout params until the optional addView.
    View root = inflater.inflate(R.layout.screencap_item, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreencapItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // card_view is checked first. If it and tv_file_name are both absent, the error names
      // card_view.
      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.ib_remove;
      ImageButton ibRemove = ViewBindings.findChildViewById(rootView, id);
      if (ibRemove == null) {
        break missingId;
      }

      id = R.id.ib_share;
      ImageButton ibShare = ViewBindings.findChildViewById(rootView, id);
      if (ibShare == null) {
        break missingId;
      }

      id = R.id.iv_image;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      // The result is cast to ConstraintLayout, so another class under this id throws
      // ClassCastException rather than breaking.
      ConstraintLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.tv_file_name;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      // Reached only when all six lookups returned views. The cast requires the root of the layout
      // to be a LinearLayout.
      return new ScreencapItemBinding((LinearLayout) rootView, cardView, ibRemove, ibShare, ivImage,
          linearLayout2, tvFileName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
