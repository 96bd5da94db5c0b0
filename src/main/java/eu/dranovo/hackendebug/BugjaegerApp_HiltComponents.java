/*
 * Declares the Dagger component tree for the app, with SingletonC as the root @Singleton
 * component. Each nested @Subcomponent is attached to its parent only through a dagger.Module that
 * names it under subcomponents and binds its Builder to the matching Hilt builder interface. The
 * chain runs SingletonC → ActivityRetainedC → ActivityC → FragmentC → ViewWithFragmentC. ServiceC
 * hangs off SingletonC, ViewModelC off ActivityRetainedC, and ViewC off ActivityC. A child sees
 * every binding of its ancestors, but a parent never sees a child's bindings. The interfaces each
 * component implements are its outward surface: entry points that hand out child builders or
 * factories, and the inject methods for BugjaegerApp, MainActivity and ForwardDialog.
 */
package eu.dranovo.hackendebug;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import eu.dranovo.hackendebug.connection.ForwardDialog_GeneratedInjector;
import eu.dranovo.hackendebug.connection.ForwardReverseModel_HiltModules;
import eu.dranovo.hackendebug.connection.ForwardReverseModule;

import javax.inject.Singleton;

public final class BugjaegerApp_HiltComponents {
  /**
   * The private constructor means the class only groups the nested types and is never
   * instantiated.
   */
  private BugjaegerApp_HiltComponents() {
  }

  /**
   * ApplicationContextModule supplies the application Context to the whole tree. The two builder
   * modules make ActivityRetainedC and ServiceC direct children of this root. Because the class is
   * abstract, Dagger supplies its implementation.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements BugjaegerApp_GeneratedInjector,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }


  /**
   * Installed in ActivityRetainedC, so every ActivityC is created as a child of a retained
   * component and can read its bindings.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }


  /**
   * KeyModule adds ForwardReverseModel's key string to a Set<String> here, where ActivityC and its
   * descendants can also see it. ViewModelCBuilderModule attaches view model components at this
   * level rather than under ActivityC.
   */
  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          ForwardReverseModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Extending the Hilt builder type lets the @Binds above expose this builder under that type.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Installed in SingletonC, so service components sit directly under the application and never
   * see activity bindings.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }


  /**
   * Implementing MainActivity_GeneratedInjector makes injectMainActivity fill MainActivity's
   * fields from this component. Those fields can draw on bindings from ActivityRetainedC and
   * SingletonC as well. FragmentCBuilderModule and ViewCBuilderModule attach the fragment and view
   * children.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent,
      MainActivity_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * BindsModule adds ForwardReverseModel to a Map<String, ViewModel>. ViewModelC has no children,
   * so the bindings from ForwardReverseModule are visible only inside this component and not to
   * activities or fragments.
   */
  @Subcomponent(
      modules = {
          ForwardReverseModel_HiltModules.BindsModule.class,
          ForwardReverseModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Dagger implements this builder, and it is reached through the ViewModelComponentBuilder
    // binding below.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * This builder module is listed in ActivityRetainedC's modules, so each ViewModelC is created
     * beneath the retained component.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }


  /**
   * With no modules of its own, ServiceC offers only what SingletonC binds.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Installed in ActivityC, so fragment components inherit activity-level bindings.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }


  /**
   * With no modules of its own, ViewC exposes only bindings inherited from ActivityC and its
   * ancestors.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Installed in ActivityC, which makes ViewC a sibling of FragmentC rather than its child.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }


  /**
   * Implementing ForwardDialog_GeneratedInjector means ForwardDialog is injected here, so it can
   * use FragmentC's bindings and those of all its ancestors. Its only module attaches
   * ViewWithFragmentC.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent,
      ForwardDialog_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Child of FragmentC, so views created inside a fragment also see that fragment's bindings.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Binds ViewWithFragmentC.Builder as the builder that FragmentC's
     * ViewWithFragmentComponentBuilderEntryPoint returns.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }
}
