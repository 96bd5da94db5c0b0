/*
 * Binds the remote layout, whose root is a NestedScrollView, to typed references for twenty-five
 * buttons and one ConstraintLayout guideline. The buttons split into six AppCompatImageButtons
 * (the four arrows, mute and power) and nineteen AppCompatButtons. inflate builds the tree and
 * calls bind. bind looks up the twenty-six children in alphabetical id order and throws on the
 * first one missing, so the private constructor only ever receives a complete set. Unlike the
 * other bindings here, these ids use camelCase names.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.dranovo.hackendebug.R;

/**
 * Holds no state apart from the final view references; nothing is reset or bound again after
 * construction.
 */
public final class RemoteBinding implements ViewBinding {
  /**
   * The layout must use a NestedScrollView as its root, or the cast in bind fails.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The arrow buttons are image buttons and so are typed AppCompatImageButton; declaring one as
   * AppCompatButton would fail its cast during lookup.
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
  public final AppCompatButton butBack;

  @NonNull
  public final AppCompatButton butEight;

  @NonNull
  public final AppCompatButton butFive;

  @NonNull
  public final AppCompatButton butFour;

  @NonNull
  public final AppCompatButton butHome;

  @NonNull
  public final AppCompatButton butMenu;

  @NonNull
  public final AppCompatButton butMinus;

  /**
   * Mute, like power further down, is an image button among text-button neighbours in this field
   * list.
   */
  @NonNull
  public final AppCompatImageButton butMute;

  @NonNull
  public final AppCompatButton butNext;

  @NonNull
  public final AppCompatButton butNine;

  @NonNull
  public final AppCompatButton butOk;

  @NonNull
  public final AppCompatButton butOne;

  @NonNull
  public final AppCompatButton butPlay;

  @NonNull
  public final AppCompatButton butPlus;

  @NonNull
  public final AppCompatImageButton butPower;

  @NonNull
  public final AppCompatButton butSeven;

  @NonNull
  public final AppCompatButton butSix;

  @NonNull
  public final AppCompatButton butStop;

  @NonNull
  public final AppCompatButton butThree;

  @NonNull
  public final AppCompatButton butTwo;

  @NonNull
  public final AppCompatButton butZero;

  /**
   * A Guideline is a ConstraintLayout helper, but it is still a view with an id, so it is required
   * like the buttons and removing it from the layout breaks bind too.
   */
  @NonNull
  public final Guideline middleGuideline;

  /**
   * Parameters follow the same alphabetical order as the lookups in bind. Keep the two in step
   * when adding a view: many arguments share a type, so a swap would still compile.
   */
  private RemoteBinding(@NonNull NestedScrollView rootView,
      @NonNull AppCompatImageButton butArrowDown, @NonNull AppCompatImageButton butArrowLeft,
      @NonNull AppCompatImageButton butArrowRight, @NonNull AppCompatImageButton butArrowUp,
      @NonNull AppCompatButton butBack, @NonNull AppCompatButton butEight,
      @NonNull AppCompatButton butFive, @NonNull AppCompatButton butFour,
      @NonNull AppCompatButton butHome, @NonNull AppCompatButton butMenu,
      @NonNull AppCompatButton butMinus, @NonNull AppCompatImageButton butMute,
      @NonNull AppCompatButton butNext, @NonNull AppCompatButton butNine,
      @NonNull AppCompatButton butOk, @NonNull AppCompatButton butOne,
      @NonNull AppCompatButton butPlay, @NonNull AppCompatButton butPlus,
      @NonNull AppCompatImageButton butPower, @NonNull AppCompatButton butSeven,
      @NonNull AppCompatButton butSix, @NonNull AppCompatButton butStop,
      @NonNull AppCompatButton butThree, @NonNull AppCompatButton butTwo,
      @NonNull AppCompatButton butZero, @NonNull Guideline middleGuideline) {
    this.rootView = rootView;
    this.butArrowDown = butArrowDown;
    this.butArrowLeft = butArrowLeft;
    this.butArrowRight = butArrowRight;
    this.butArrowUp = butArrowUp;
    this.butBack = butBack;
    this.butEight = butEight;
    this.butFive = butFive;
    this.butFour = butFour;
    this.butHome = butHome;
    this.butMenu = butMenu;
    this.butMinus = butMinus;
    this.butMute = butMute;
    this.butNext = butNext;
    this.butNine = butNine;
    this.butOk = butOk;
    this.butOne = butOne;
    this.butPlay = butPlay;
    this.butPlus = butPlus;
    this.butPower = butPower;
    this.butSeven = butSeven;
    this.butSix = butSix;
    this.butStop = butStop;
    this.butThree = butThree;
    this.butTwo = butTwo;
    this.butZero = butZero;
    this.middleGuideline = middleGuideline;
  }

  /**
   * The narrowed return type gives callers the NestedScrollView without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and false, so the tree is detached and the root gets no layout
   * params from a parent.
   */
  @NonNull
  public static RemoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the inflated root as the return value; with true the inflater would
    // return the parent, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.remote, parent, false);
    // The parent may be null only when this is false; otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoteBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every break below jumps past the return to the error path; the return is the only normal
    // exit from this block.
    missingId: {
      // Lookups start with the arrow image buttons. The order decides which id is reported when
      // several are absent, since only the first miss is seen.
      id = R.id.butArrowDown;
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

      // From here the text buttons are cast to AppCompatButton. A view under one of these ids but
      // of another class throws ClassCastException at assignment instead of reaching the null
      // check.
      id = R.id.butBack;
      AppCompatButton butBack = ViewBindings.findChildViewById(rootView, id);
      if (butBack == null) {
        break missingId;
      }

      id = R.id.butEight;
      AppCompatButton butEight = ViewBindings.findChildViewById(rootView, id);
      if (butEight == null) {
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
      AppCompatButton butHome = ViewBindings.findChildViewById(rootView, id);
      if (butHome == null) {
        break missingId;
      }

      id = R.id.butMenu;
      AppCompatButton butMenu = ViewBindings.findChildViewById(rootView, id);
      if (butMenu == null) {
        break missingId;
      }

      id = R.id.butMinus;
      AppCompatButton butMinus = ViewBindings.findChildViewById(rootView, id);
      if (butMinus == null) {
        break missingId;
      }

      // Mute sits between text buttons in lookup order, but its declared type must still match the
      // image-button class used in the layout.
      id = R.id.butMute;
      AppCompatImageButton butMute = ViewBindings.findChildViewById(rootView, id);
      if (butMute == null) {
        break missingId;
      }

      id = R.id.butNext;
      AppCompatButton butNext = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.butPlay;
      AppCompatButton butPlay = ViewBindings.findChildViewById(rootView, id);
      if (butPlay == null) {
        break missingId;
      }

      id = R.id.butPlus;
      AppCompatButton butPlus = ViewBindings.findChildViewById(rootView, id);
      if (butPlus == null) {
        break missingId;
      }

      id = R.id.butPower;
      AppCompatImageButton butPower = ViewBindings.findChildViewById(rootView, id);
      if (butPower == null) {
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
      AppCompatButton butStop = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.butZero;
      AppCompatButton butZero = ViewBindings.findChildViewById(rootView, id);
      if (butZero == null) {
        break missingId;
      }

      // The guideline is looked up last, so if it and any button are both missing, the button's id
      // is the one reported.
      id = R.id.middleGuideline;
      Guideline middleGuideline = ViewBindings.findChildViewById(rootView, id);
      if (middleGuideline == null) {
        break missingId;
      }

      // Reached only after all twenty-six checks. The root cast then requires a NestedScrollView
      // and throws ClassCastException for any other root.
      return new RemoteBinding((NestedScrollView) rootView, butArrowDown, butArrowLeft,
          butArrowRight, butArrowUp, butBack, butEight, butFive, butFour, butHome, butMenu, butMinus,
          butMute, butNext, butNine, butOk, butOne, butPlay, butPlus, butPower, butSeven, butSix,
          butStop, butThree, butTwo, butZero, middleGuideline);
    }
    // Example: if the layout lacks butOk but has every view before it in lookup order, fourteen
    // checks pass, the fifteenth breaks with id = R.id.butOk, and the message ends in id/butOk.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
