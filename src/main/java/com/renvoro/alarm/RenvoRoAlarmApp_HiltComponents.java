/*
 * Defines the Dagger component tree for the app: SingletonC is the root @Component, and each other
 * nested class is a @Subcomponent reached through a builder module. Parenthood follows the modules
 * lists. SingletonC installs the builder modules for ActivityRetainedC and ServiceC,
 * ActivityRetainedC those for ActivityC and ViewModelC, ActivityC those for FragmentC and ViewC,
 * and FragmentC the one for ViewWithFragmentC. Each builder module names its subcomponent and
 * binds that subcomponent's Builder to the matching Hilt builder interface. Injector interfaces on
 * each component tie app classes to a level, such as the activities to ActivityC and the fragments
 * to FragmentC.
 */
package com.renvoro.alarm;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.renvoro.alarm.di.AppModule;
import com.renvoro.alarm.di.DatabaseModule;
import com.renvoro.alarm.di.WorkerModule;
import com.renvoro.alarm.service.AlarmKeepAliveWorker_HiltModule;
import com.renvoro.alarm.service.HighFrequencyCheckWorker_HiltModule;
import com.renvoro.alarm.service.UnifiedAlarmService_GeneratedInjector;
import com.renvoro.alarm.ui.alarm.AlarmAddActivity_GeneratedInjector;
import com.renvoro.alarm.ui.alarm.AlarmRingActivity_GeneratedInjector;
import com.renvoro.alarm.ui.main.AlarmFragment_GeneratedInjector;
import com.renvoro.alarm.ui.main.AlarmListViewModel_HiltModules;
import com.renvoro.alarm.ui.main.MainActivity_GeneratedInjector;
import com.renvoro.alarm.ui.main.MainViewModel_HiltModules;
import com.renvoro.alarm.ui.main.MyFragment_GeneratedInjector;
import com.renvoro.alarm.ui.main.SettingsFragment_GeneratedInjector;
import com.renvoro.alarm.ui.settings.SettingsActivity_GeneratedInjector;
import com.renvoro.alarm.ui.settings.SettingsViewModel_HiltModules;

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
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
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
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * A collection of Hilt component definitions used internally to build the component hierarchy.
 *
 * <p>Note that the root (application) component is defined in {@link SingletonC}.
 */
public final class RenvoRoAlarmApp_HiltComponents {
  /**
   * The outer class has no other members and cannot be instantiated, so it only groups the nested
   * components and modules under one name.
   */
  private RenvoRoAlarmApp_HiltComponents() {
  }

  /**
   * Generated Hilt class
   */
  @Subcomponent
  public abstract static class ServiceC implements UnifiedAlarmService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * Generated Hilt class
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Generated Hilt class
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * Generated Hilt class
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Generated Hilt class
   */
  @Subcomponent(
      modules = {
          AlarmListViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    /**
     * Generated Hilt class
     */
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Generated Hilt class
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * Generated Hilt class
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Generated Hilt class
   */
  @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
  public abstract static class FragmentC implements AlarmFragment_GeneratedInjector,
      MyFragment_GeneratedInjector,
      SettingsFragment_GeneratedInjector,
      FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Generated Hilt class
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Generated Hilt class
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements AlarmAddActivity_GeneratedInjector,
      AlarmRingActivity_GeneratedInjector,
      MainActivity_GeneratedInjector,
      SettingsActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Generated Hilt class
     */
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Generated Hilt class
   */
  @Subcomponent(
      modules = {
          AlarmListViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    /**
     * Generated Hilt class
     */
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Generated Hilt class
   */
  @Component(
      modules = {
          AlarmKeepAliveWorker_HiltModule.class,
          AppModule.class,
          ApplicationContextModule.class,
          DatabaseModule.class,
          HighFrequencyCheckWorker_HiltModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          WorkerModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements RenvoRoAlarmApp_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Generated Hilt class
   */
  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Generated Hilt class
   */
  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    /**
     * ActivityC installs this module, so FragmentC is a child of the activity component and
     * inherits its bindings. That is how the AlarmFragment, MyFragment and SettingsFragment
     * injectors on FragmentC can use activity-level objects. ActivityC hands out the bound
     * FragmentComponentBuilder through
     * FragmentComponentManager.FragmentComponentBuilderEntryPoint.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Generated Hilt class
   */
  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    /**
     * ActivityC also installs this module, which makes ViewC a sibling of FragmentC under the same
     * activity. ViewC lists no modules or injectors of its own, so it supplies only what it
     * inherits. ActivityC hands out the ViewComponentBuilder through
     * ViewComponentManager.ViewComponentBuilderEntryPoint.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Generated Hilt class
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    /**
     * ActivityRetainedC installs this module rather than ActivityC, so ViewModelC hangs off the
     * retained component. Each view model's modules are split across these two levels. The
     * KeyModules for AlarmListViewModel, MainViewModel and SettingsViewModel sit in
     * ActivityRetainedC. Their BindsModules, together with
     * HiltWrapper_HiltViewModelFactory_ViewModelModule, sit in the ViewModelC built from this
     * binding.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Generated Hilt class
   */
  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    /**
     * ActivityRetainedC installs this module, so every ActivityC is a child of the retained
     * component and inherits its bindings, such as those from HiltWrapper_SavedStateHandleModule.
     * ActivityC carries the injectors for AlarmAddActivity, AlarmRingActivity, MainActivity and
     * SettingsActivity. ActivityRetainedC gives out this builder through
     * ActivityComponentManager.ActivityComponentBuilderEntryPoint.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Generated Hilt class
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Generated Hilt class
   */
  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    /**
     * SingletonC installs this module beside the retained-activity builder module, so ServiceC is
     * a direct child of the root and does not pass through any activity level. ServiceC carries
     * UnifiedAlarmService_GeneratedInjector, and SingletonC hands out the builder via
     * ServiceComponentManager.ServiceComponentBuilderEntryPoint.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
