/*
 * Holds typed references to the main screen's CoordinatorLayout. Its views are an app bar with a
 * collapsing toolbar, a tab layout, a view pager, a floating action button, separators, a
 * guideline and an included devices section. inflate builds R.layout.activity_main and passes the
 * root to bind. bind performs eight checked child lookups and throws on the first one that is
 * absent. Four other views are fetched without a check. The included devices view is wrapped in
 * its own DevicesBinding, so callers reach its children through includeDevices rather than through
 * this class.
 */
package eu.dranovo.hackendebug.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import eu.dranovo.hackendebug.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final View bottomSeparator;

  @NonNull
  public final ConstraintLayout collapsingContainer;

  @NonNull
  public final CoordinatorLayout coordRoot;

  @NonNull
  public final FloatingActionButton fabBut;

  @NonNull
  public final Guideline guideline2;

  /**
   * Holds the nested binding for the included devices layout, not the included view itself.
   */
  @NonNull
  public final DevicesBinding includeDevices;

  @NonNull
  public final ViewPager pagerMain;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CollapsingToolbarLayout toolbarLayout;

  @NonNull
  public final View topSeparator;

  @NonNull
  public final View viewSeparator;

  /**
   * Private, so instances only come from bind, which supplies every argument it has resolved.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull View bottomSeparator, @NonNull ConstraintLayout collapsingContainer,
      @NonNull CoordinatorLayout coordRoot, @NonNull FloatingActionButton fabBut,
      @NonNull Guideline guideline2, @NonNull DevicesBinding includeDevices,
      @NonNull ViewPager pagerMain, @NonNull TabLayout tabLayout, @NonNull Toolbar toolbar,
      @NonNull CollapsingToolbarLayout toolbarLayout, @NonNull View topSeparator,
      @NonNull View viewSeparator) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bottomSeparator = bottomSeparator;
    this.collapsingContainer = collapsingContainer;
    this.coordRoot = coordRoot;
    this.fabBut = fabBut;
    this.guideline2 = guideline2;
    this.includeDevices = includeDevices;
    this.pagerMain = pagerMain;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.topSeparator = topSeparator;
    this.viewSeparator = viewSeparator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the root is neither attached nor sized from a parent's layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when a parent is supplied; the parent only shapes layout parameters,
    // and attaching is left to the branch below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this line throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // Looked up without a null check and without updating id, so an absent bottom_separator
      // leaves this field null instead of failing bind. The same holds for guideline2,
      // topSeparator and viewSeparator.
      View bottomSeparator = ViewBindings.findChildViewById(rootView, R.id.bottom_separator);

      id = R.id.collapsing_container;
      ConstraintLayout collapsingContainer = ViewBindings.findChildViewById(rootView, id);
      if (collapsingContainer == null) {
        break missingId;
      }

      // No lookup: coordRoot is the root cast directly, so it and rootView are one object, and a
      // non-CoordinatorLayout root fails with ClassCastException.
      CoordinatorLayout coordRoot = (CoordinatorLayout) rootView;

      id = R.id.fab_but;
      FloatingActionButton fabBut = ViewBindings.findChildViewById(rootView, id);
      if (fabBut == null) {
        break missingId;
      }

      Guideline guideline2 = ViewBindings.findChildViewById(rootView, R.id.guideline2);

      id = R.id.include_devices;
      // Found as a plain View first, so a missing include can be reported by its id before it is
      // wrapped.
      View includeDevices = ViewBindings.findChildViewById(rootView, id);
      if (includeDevices == null) {
        break missingId;
      }
      // The nested binding is built at this point, before the remaining lookups. It is therefore
      // created even when a later required view such as pager_main turns out to be missing.
      DevicesBinding binding_includeDevices = DevicesBinding.bind(includeDevices);

      id = R.id.pager_main;
      ViewPager pagerMain = ViewBindings.findChildViewById(rootView, id);
      if (pagerMain == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_layout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      View topSeparator = ViewBindings.findChildViewById(rootView, R.id.top_separator);

      View viewSeparator = ViewBindings.findChildViewById(rootView, R.id.view_separator);

      return new ActivityMainBinding((CoordinatorLayout) rootView, appBar, bottomSeparator,
          collapsingContainer, coordRoot, fabBut, guideline2, binding_includeDevices, pagerMain,
          tabLayout, toolbar, toolbarLayout, topSeparator, viewSeparator);
    }
    // Example: if app_bar, collapsing_container and fab_but resolve but include_devices does not,
    // id holds R.id.include_devices and that name ends the message. A missing bottom_separator, by
    // contrast, never reaches this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
