/*
 * Binds the views of the flashing_fragment layout to typed public fields. The layout holds eight
 * Button, three ImageView and five TextView children under a NestedScrollView root. inflate
 * produces the view tree and forwards its root to bind. bind finds all sixteen children by id in a
 * fixed order and builds the binding only if each lookup succeeds. Otherwise it throws a
 * NullPointerException that names the first id that was not found. Callers reach the scrollable
 * root through getRoot.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class FlashingFragmentBinding implements ViewBinding {
  /**
   * Stored privately and returned by getRoot typed as NestedScrollView, the type bind casts the
   * root to.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each view field is public and final and is assigned once in the constructor. A binding object
   * never has a null field, because bind throws before construction if any view is missing.
   */
  @NonNull
  public final Button butPrintVars;

  @NonNull
  public final Button butReboot;

  @NonNull
  public final Button butRebootBootloader;

  @NonNull
  public final Button butRebootEdl;

  @NonNull
  public final Button butRebootFastboot;

  @NonNull
  public final Button butRebootRecovery;

  @NonNull
  public final Button butShowInfo;

  @NonNull
  public final Button butSideload;

  /**
   * The image and text fields keep their layout ids as names, such as imageView3 or textView6.
   * Renaming an id in the layout changes both the field name and the R.id constant that bind uses.
   */
  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final ImageView ivSideload;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView tvSideload;

  @NonNull
  public final TextView tvSideloadSub;

  /**
   * Private, so a binding can be obtained only through inflate or bind; both verify that every
   * view exists before this constructor runs.
   */
  private FlashingFragmentBinding(@NonNull NestedScrollView rootView, @NonNull Button butPrintVars,
      @NonNull Button butReboot, @NonNull Button butRebootBootloader, @NonNull Button butRebootEdl,
      @NonNull Button butRebootFastboot, @NonNull Button butRebootRecovery,
      @NonNull Button butShowInfo, @NonNull Button butSideload, @NonNull ImageView imageView3,
      @NonNull ImageView imageView5, @NonNull ImageView ivSideload, @NonNull TextView textView6,
      @NonNull TextView textView7, @NonNull TextView textView8, @NonNull TextView tvSideload,
      @NonNull TextView tvSideloadSub) {
    this.rootView = rootView;
    this.butPrintVars = butPrintVars;
    this.butReboot = butReboot;
    this.butRebootBootloader = butRebootBootloader;
    this.butRebootEdl = butRebootEdl;
    this.butRebootFastboot = butRebootFastboot;
    this.butRebootRecovery = butRebootRecovery;
    this.butShowInfo = butShowInfo;
    this.butSideload = butSideload;
    this.imageView3 = imageView3;
    this.imageView5 = imageView5;
    this.ivSideload = ivSideload;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.textView8 = textView8;
    this.tvSideload = tvSideload;
    this.tvSideloadSub = tvSideloadSub;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and without attaching, so the returned root has no parent and no
   * parent-derived layout parameters.
   */
  @NonNull
  public static FlashingFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FlashingFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; parent only supplies the layout parameters.
    // When attachToParent is true, the root is added with addView below, so parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.flashing_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FlashingFragmentBinding bind(@NonNull View rootView) {
    // Updated just before each lookup, so on failure it still holds the id that returned null.
    int id;
    missingId: {
      // The order here sets which missing view gets reported. If both butReboot and tvSideload are
      // absent, the lookup stops at butReboot, so butReboot is the one named.
      id = R.id.butPrintVars;
      Button butPrintVars = ViewBindings.findChildViewById(rootView, id);
      if (butPrintVars == null) {
        break missingId;
      }

      id = R.id.butReboot;
      Button butReboot = ViewBindings.findChildViewById(rootView, id);
      if (butReboot == null) {
        break missingId;
      }

      id = R.id.butRebootBootloader;
      Button butRebootBootloader = ViewBindings.findChildViewById(rootView, id);
      if (butRebootBootloader == null) {
        break missingId;
      }

      id = R.id.butRebootEdl;
      Button butRebootEdl = ViewBindings.findChildViewById(rootView, id);
      if (butRebootEdl == null) {
        break missingId;
      }

      id = R.id.butRebootFastboot;
      Button butRebootFastboot = ViewBindings.findChildViewById(rootView, id);
      if (butRebootFastboot == null) {
        break missingId;
      }

      id = R.id.butRebootRecovery;
      Button butRebootRecovery = ViewBindings.findChildViewById(rootView, id);
      if (butRebootRecovery == null) {
        break missingId;
      }

      id = R.id.butShowInfo;
      Button butShowInfo = ViewBindings.findChildViewById(rootView, id);
      if (butShowInfo == null) {
        break missingId;
      }

      id = R.id.butSideload;
      Button butSideload = ViewBindings.findChildViewById(rootView, id);
      if (butSideload == null) {
        break missingId;
      }

      // The image and text views are looked up after all eight buttons. A layout missing only an
      // image or text view therefore passes every button check before it fails.
      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.ivSideload;
      ImageView ivSideload = ViewBindings.findChildViewById(rootView, id);
      if (ivSideload == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.tvSideload;
      TextView tvSideload = ViewBindings.findChildViewById(rootView, id);
      if (tvSideload == null) {
        break missingId;
      }

      id = R.id.tvSideloadSub;
      TextView tvSideloadSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSideloadSub == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups have returned views. The root must itself be a
      // NestedScrollView, or this cast throws ClassCastException.
      return new FlashingFragmentBinding((NestedScrollView) rootView, butPrintVars, butReboot,
          butRebootBootloader, butRebootEdl, butRebootFastboot, butRebootRecovery, butShowInfo,
          butSideload, imageView3, imageView5, ivSideload, textView6, textView7, textView8,
          tvSideload, tvSideloadSub);
    }
    // Runs only after a break. getResourceName turns the numeric id into its full package:id/name
    // form, for example ending in id/butSideload when that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
