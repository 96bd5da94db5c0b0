/*
 * Gives typed access to every view of the connect dialog: address and port fields, their input
 * layouts, several action buttons, an image button, a scroll view and two text views. Inflation
 * builds the tree without attaching it and passes the root to bind. Bind resolves the children one
 * at a time in a fixed order, then either constructs the wrapper or throws an exception naming the
 * first child it could not find. The public fields are final and set only by the private
 * constructor, so a binding never changes which views it points to.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import eu.dranovo.hackendebug.R;

/**
 * Binding for dialog_connect. All thirteen fields are non-null after bind returns, and parentLayout is
 * the same view as getRoot().
 */
public final class DialogConnectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton butCancel;

  @NonNull
  public final MaterialButton butConnect;

  @NonNull
  public final MaterialButton butForward;

  @NonNull
  public final MaterialButton butPair;

  @NonNull
  public final ImageButton butSearch;

  @NonNull
  public final AutoCompleteTextView etIpAddress;

  @NonNull
  public final AutoCompleteTextView etPort;

  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextInputLayout tilIpAddress;

  @NonNull
  public final TextInputLayout tilPort;

  @NonNull
  public final TextView tvConnectInstructions;

  @NonNull
  public final TextView tvConnectMessage;

  private DialogConnectBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton butCancel, @NonNull MaterialButton butConnect,
      @NonNull MaterialButton butForward, @NonNull MaterialButton butPair,
      @NonNull ImageButton butSearch,
      @NonNull AutoCompleteTextView etIpAddress, @NonNull AutoCompleteTextView etPort,
      @NonNull ConstraintLayout parentLayout, @NonNull ScrollView scrollView,
      @NonNull TextInputLayout tilIpAddress, @NonNull TextInputLayout tilPort,
      @NonNull TextView tvConnectInstructions, @NonNull TextView tvConnectMessage) {
    this.rootView = rootView;
    this.butCancel = butCancel;
    this.butConnect = butConnect;
    this.butForward = butForward;
    this.butPair = butPair;
    this.butSearch = butSearch;
    this.etIpAddress = etIpAddress;
    this.etPort = etPort;
    this.parentLayout = parentLayout;
    this.scrollView = scrollView;
    this.tilIpAddress = tilIpAddress;
    this.tilPort = tilPort;
    this.tvConnectInstructions = tvConnectInstructions;
    this.tvConnectMessage = tvConnectMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends its layout params to the inflated root, but attachment is deferred to the
    // check below so that bind always receives the root itself.
    View root = inflater.inflate(R.layout.dialog_connect, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true; otherwise this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConnectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order written, and the first null breaks out and skips the rest. If
    // butForward is absent, butPair and everything after it are never searched, and id still holds
    // R.id.butForward.
    missingId: {
      id = R.id.butCancel;
      MaterialButton butCancel = ViewBindings.findChildViewById(rootView, id);
      if (butCancel == null) {
        break missingId;
      }

      id = R.id.butConnect;
      MaterialButton butConnect = ViewBindings.findChildViewById(rootView, id);
      if (butConnect == null) {
        break missingId;
      }

      id = R.id.butForward;
      MaterialButton butForward = ViewBindings.findChildViewById(rootView, id);
      if (butForward == null) {
        break missingId;
      }

      id = R.id.butPair;
      MaterialButton butPair = ViewBindings.findChildViewById(rootView, id);
      if (butPair == null) {
        break missingId;
      }

      id = R.id.butSearch;
      ImageButton butSearch = ViewBindings.findChildViewById(rootView, id);
      if (butSearch == null) {
        break missingId;
      }

      id = R.id.etIpAddress;
      AutoCompleteTextView etIpAddress = ViewBindings.findChildViewById(rootView, id);
      if (etIpAddress == null) {
        break missingId;
      }

      id = R.id.etPort;
      AutoCompleteTextView etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      // This field is the root cast directly rather than looked up by id, so it can never cause
      // the missing-view exception. A root that is not a ConstraintLayout fails here with
      // ClassCastException, before the remaining lookups run.
      ConstraintLayout parentLayout = (ConstraintLayout) rootView;

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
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

      id = R.id.tvConnectInstructions;
      TextView tvConnectInstructions = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectInstructions == null) {
        break missingId;
      }

      // This id is spelled with underscores, unlike the other ids in this block, so renaming it in
      // the layout must change this line to match.
      id = R.id.tv_connect_message;
      TextView tvConnectMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectMessage == null) {
        break missingId;
      }

      // The same root object is passed twice, once as rootView and once as parentLayout.
      return new DialogConnectBinding((ConstraintLayout) rootView, butCancel, butConnect,
          butForward, butPair, butSearch, etIpAddress, etPort, parentLayout, scrollView,
          tilIpAddress, tilPort, tvConnectInstructions, tvConnectMessage);
    }
    // getResourceName throws Resources.NotFoundException if the id is not a known resource, in
    // which case that exception replaces the one below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
