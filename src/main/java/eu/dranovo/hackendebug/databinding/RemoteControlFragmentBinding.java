/*
 * Holds direct references to the remote-control screen's views: a NestedScrollView root, thirty
 * buttons and a divider. Both inflate overloads build the view tree from
 * R.layout.remote_control_fragment and pass its root to bind. bind looks up each child id in a
 * fixed order and calls the private constructor only when every lookup succeeds. The instance
 * never changes after construction, and callers read the buttons straight from its public final
 * fields. A missing child stops binding with a NullPointerException that names the first absent
 * id.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

public final class RemoteControlFragmentBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Image buttons are typed AppCompatImageButton and text buttons AppCompatButton. bind assigns
   * each lookup result to a local of the same type, so if the layout used another widget class for
   * one of these ids, that assignment would throw ClassCastException.
   */
  @NonNull
  public final AppCompatImageButton butArrowDown;

  @NonNull
  public final AppCompatImageButton butArrowLeft;

  @NonNull
  public final AppCompatImageButton butArrowRight;

  @NonNull
  public final AppCompatImageButton butArrowUp;

  @NonNull
  public final AppCompatImageButton butBack;

  @NonNull
  public final AppCompatButton butChDown;

  @NonNull
  public final AppCompatButton butChUp;

  @NonNull
  public final AppCompatButton butEight;

  @NonNull
  public final AppCompatImageButton butFastForward;

  @NonNull
  public final AppCompatButton butFive;

  @NonNull
  public final AppCompatButton butFour;

  @NonNull
  public final AppCompatImageButton butHome;

  @NonNull
  public final AppCompatImageButton butKeyboard;

  @NonNull
  public final AppCompatImageButton butMute;

  @NonNull
  public final AppCompatImageButton butNext;

  @NonNull
  public final AppCompatButton butNine;

  @NonNull
  public final AppCompatButton butOk;

  @NonNull
  public final AppCompatButton butOne;

  @NonNull
  public final AppCompatImageButton butPlayPause;

  @NonNull
  public final AppCompatImageButton butPower;

  @NonNull
  public final AppCompatImageButton butPrevious;

  @NonNull
  public final AppCompatImageButton butRewind;

  @NonNull
  public final AppCompatButton butSeven;

  @NonNull
  public final AppCompatButton butSix;

  @NonNull
  public final AppCompatImageButton butStop;

  @NonNull
  public final AppCompatButton butThree;

  @NonNull
  public final AppCompatButton butTwo;

  @NonNull
  public final AppCompatButton butVolDown;

  @NonNull
  public final AppCompatButton butVolUp;

  @NonNull
  public final AppCompatButton butZero;

  /**
   * Held as a plain View, so bind accepts any widget class under this id without a cast failure.
   */
  @NonNull
  public final View divider;

  /**
   * Private, so every instance comes through bind, which has already checked that each argument is
   * non-null. The constructor itself only stores the references and checks nothing.
   */
  private RemoteControlFragmentBinding(@NonNull NestedScrollView rootView,
      @NonNull AppCompatImageButton butArrowDown, @NonNull AppCompatImageButton butArrowLeft,
      @NonNull AppCompatImageButton butArrowRight, @NonNull AppCompatImageButton butArrowUp,
      @NonNull AppCompatImageButton butBack, @NonNull AppCompatButton butChDown,
      @NonNull AppCompatButton butChUp, @NonNull AppCompatButton butEight,
      @NonNull AppCompatImageButton butFastForward, @NonNull AppCompatButton butFive,
      @NonNull AppCompatButton butFour, @NonNull AppCompatImageButton butHome,
      @NonNull AppCompatImageButton butKeyboard, @NonNull AppCompatImageButton butMute,
      @NonNull AppCompatImageButton butNext, @NonNull AppCompatButton butNine,
      @NonNull AppCompatButton butOk, @NonNull AppCompatButton butOne,
      @NonNull AppCompatImageButton butPlayPause, @NonNull AppCompatImageButton butPower,
      @NonNull AppCompatImageButton butPrevious, @NonNull AppCompatImageButton butRewind,
      @NonNull AppCompatButton butSeven, @NonNull AppCompatButton butSix,
      @NonNull AppCompatImageButton butStop, @NonNull AppCompatButton butThree,
      @NonNull AppCompatButton butTwo, @NonNull AppCompatButton butVolDown,
      @NonNull AppCompatButton butVolUp, @NonNull AppCompatButton butZero,
      @NonNull View divider) {
    this.rootView = rootView;
    this.butArrowDown = butArrowDown;
    this.butArrowLeft = butArrowLeft;
    this.butArrowRight = butArrowRight;
    this.butArrowUp = butArrowUp;
    this.butBack = butBack;
    this.butChDown = butChDown;
    this.butChUp = butChUp;
    this.butEight = butEight;
    this.butFastForward = butFastForward;
    this.butFive = butFive;
    this.butFour = butFour;
    this.butHome = butHome;
    this.butKeyboard = butKeyboard;
    this.butMute = butMute;
    this.butNext = butNext;
    this.butNine = butNine;
    this.butOk = butOk;
    this.butOne = butOne;
    this.butPlayPause = butPlayPause;
    this.butPower = butPower;
    this.butPrevious = butPrevious;
    this.butRewind = butRewind;
    this.butSeven = butSeven;
    this.butSix = butSix;
    this.butStop = butStop;
    this.butThree = butThree;
    this.butTwo = butTwo;
    this.butVolDown = butVolDown;
    this.butVolUp = butVolUp;
    this.butZero = butZero;
    this.divider = divider;
  }

  /**
   * Returns the same object that inflate read from the layout. This is the layout root, not the
   * parent passed to inflate.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container and is not attached
   * anywhere. The caller must add it to a hierarchy.
   */
  @NonNull
  public static RemoteControlFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoteControlFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the layout root rather than parent, and that
    // root is what bind needs. A non-null parent still supplies the layout params that match the
    // root's layout attributes.
    View root = inflater.inflate(R.layout.remote_control_fragment, parent, false);
    // Attaching is done here, after inflating, so the value returned stays the layout root. When
    // attachToParent is true, parent must be non-null, or addView fails with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required id is missing, this call throws after root may already have been added to
    // parent.
    return bind(root);
  }

  /**
   * Works on any already inflated view. rootView must be a NestedScrollView, or the cast at the
   * return throws ClassCastException.
   */
  @NonNull
  public static RemoteControlFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup rather than passed inline, so at a break it still holds the id
    // that failed. A single labelled block lets every failed lookup skip the return with one
    // break.
    missingId: {
      // Lookups run in field-name order, so when several ids are absent the earliest one is
      // reported. For example, with butArrowLeft and butZero both missing, the break at
      // butArrowLeft leaves id = R.id.butArrowLeft, and butZero is never searched for.
      id = R.id.butArrowDown;
      // findChildViewById returns null when it finds no matching view, which leads to the break. A
      // view that is found is cast to the local's type, so a view of another class with this id
      // throws ClassCastException rather than reaching the break.
      AppCompatImageButton butArrowDown = ViewBindings.findChildViewById(rootView, id);
      if (butArrowDown == null) {
        break missingId;
      }

      id = R.id.butArrowLeft;
      AppCompatImageButton butArrowLeft = ViewBindings.findChildViewById(rootView, id);
      if (butArrowLeft == null) {
        break missingId;
      }

      id = R.id.butArrowRight;
      AppCompatImageButton butArrowRight = ViewBindings.findChildViewById(rootView, id);
      if (butArrowRight == null) {
        break missingId;
      }

      id = R.id.butArrowUp;
      AppCompatImageButton butArrowUp = ViewBindings.findChildViewById(rootView, id);
      if (butArrowUp == null) {
        break missingId;
      }

      id = R.id.butBack;
      AppCompatImageButton butBack = ViewBindings.findChildViewById(rootView, id);
      if (butBack == null) {
        break missingId;
      }

      // The same lookup, null check and break pattern repeats for each remaining id. Image-button
      // and text-button locals alternate, and each declared type must match the constructor
      // parameter in the same position.
      id = R.id.butChDown;
      AppCompatButton butChDown = ViewBindings.findChildViewById(rootView, id);
      if (butChDown == null) {
        break missingId;
      }

      id = R.id.butChUp;
      AppCompatButton butChUp = ViewBindings.findChildViewById(rootView, id);
      if (butChUp == null) {
        break missingId;
      }

      id = R.id.butEight;
      AppCompatButton butEight = ViewBindings.findChildViewById(rootView, id);
      if (butEight == null) {
        break missingId;
      }

      id = R.id.butFastForward;
      AppCompatImageButton butFastForward = ViewBindings.findChildViewById(rootView, id);
      if (butFastForward == null) {
        break missingId;
      }

      id = R.id.butFive;
      AppCompatButton butFive = ViewBindings.findChildViewById(rootView, id);
      if (butFive == null) {
        break missingId;
      }

      id = R.id.butFour;
      AppCompatButton butFour = ViewBindings.findChildViewById(rootView, id);
      if (butFour == null) {
        break missingId;
      }

      id = R.id.butHome;
      AppCompatImageButton butHome = ViewBindings.findChildViewById(rootView, id);
      if (butHome == null) {
        break missingId;
      }

      id = R.id.butKeyboard;
      AppCompatImageButton butKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (butKeyboard == null) {
        break missingId;
      }

      id = R.id.butMute;
      AppCompatImageButton butMute = ViewBindings.findChildViewById(rootView, id);
      if (butMute == null) {
        break missingId;
      }

      id = R.id.butNext;
      AppCompatImageButton butNext = ViewBindings.findChildViewById(rootView, id);
      if (butNext == null) {
        break missingId;
      }

      id = R.id.butNine;
      AppCompatButton butNine = ViewBindings.findChildViewById(rootView, id);
      if (butNine == null) {
        break missingId;
      }

      id = R.id.butOk;
      AppCompatButton butOk = ViewBindings.findChildViewById(rootView, id);
      if (butOk == null) {
        break missingId;
      }

      id = R.id.butOne;
      AppCompatButton butOne = ViewBindings.findChildViewById(rootView, id);
      if (butOne == null) {
        break missingId;
      }

      id = R.id.butPlayPause;
      AppCompatImageButton butPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (butPlayPause == null) {
        break missingId;
      }

      id = R.id.butPower;
      AppCompatImageButton butPower = ViewBindings.findChildViewById(rootView, id);
      if (butPower == null) {
        break missingId;
      }

      id = R.id.butPrevious;
      AppCompatImageButton butPrevious = ViewBindings.findChildViewById(rootView, id);
      if (butPrevious == null) {
        break missingId;
      }

      id = R.id.butRewind;
      AppCompatImageButton butRewind = ViewBindings.findChildViewById(rootView, id);
      if (butRewind == null) {
        break missingId;
      }

      id = R.id.butSeven;
      AppCompatButton butSeven = ViewBindings.findChildViewById(rootView, id);
      if (butSeven == null) {
        break missingId;
      }

      id = R.id.butSix;
      AppCompatButton butSix = ViewBindings.findChildViewById(rootView, id);
      if (butSix == null) {
        break missingId;
      }

      id = R.id.butStop;
      AppCompatImageButton butStop = ViewBindings.findChildViewById(rootView, id);
      if (butStop == null) {
        break missingId;
      }

      id = R.id.butThree;
      AppCompatButton butThree = ViewBindings.findChildViewById(rootView, id);
      if (butThree == null) {
        break missingId;
      }

      id = R.id.butTwo;
      AppCompatButton butTwo = ViewBindings.findChildViewById(rootView, id);
      if (butTwo == null) {
        break missingId;
      }

      id = R.id.butVolDown;
      AppCompatButton butVolDown = ViewBindings.findChildViewById(rootView, id);
      if (butVolDown == null) {
        break missingId;
      }

      id = R.id.butVolUp;
      AppCompatButton butVolUp = ViewBindings.findChildViewById(rootView, id);
      if (butVolUp == null) {
        break missingId;
      }

      id = R.id.butZero;
      AppCompatButton butZero = ViewBindings.findChildViewById(rootView, id);
      if (butZero == null) {
        break missingId;
      }

      // This is the last lookup. Getting past it means all thirty-one children were found.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // Every argument is non-null at this point, as the constructor's annotations require.
      // Arguments are passed in field-name order, the same order as the lookups above.
      return new RemoteControlFragmentBinding((NestedScrollView) rootView, butArrowDown,
          butArrowLeft, butArrowRight, butArrowUp, butBack, butChDown, butChUp, butEight,
          butFastForward, butFive, butFour, butHome, butKeyboard, butMute, butNext, butNine, butOk,
          butOne, butPlayPause, butPower, butPrevious, butRewind, butSeven, butSix, butStop,
          butThree, butTwo, butVolDown, butVolUp, butZero, divider);
    }
    // Reached only through a break. id is then turned into its full resource name, for example
    // eu.dranovo.hackendebug:id/butZero, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown even though nothing was dereferenced, in keeping with the
    // @NonNull contract on the fields. The message ends with the resource name resolved on the
    // line above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
