/*
 * Declares the Dagger component tree for the app. SingletonC is the root, with ActivityRetainedC
 * and ServiceC as children. ActivityRetainedC parents ActivityC and ViewModelC, ActivityC parents
 * ViewC and FragmentC, and FragmentC parents ViewWithFragmentC. Each parent reaches a child
 * through a small module that lists the child as a subcomponent and binds the child's Builder to
 * the matching Hilt builder interface. Hilt's component managers then fetch that builder through
 * an entry point the parent implements and build the child on demand.
 */
package com.fentatro.app;

import com.fentatro.app.di.AppModule;
import com.fentatro.app.push.FentatroMessagingService_GeneratedInjector;
import com.fentatro.app.ui.ReportBadgeViewModel_HiltModules;
import com.fentatro.app.ui.brief.BriefViewModel_HiltModules;
import com.fentatro.app.ui.calendar.CalendarViewModel_HiltModules;
import com.fentatro.app.ui.chat.ChatViewModel_HiltModules;
import com.fentatro.app.ui.chat.HiltWrapper_ChatMediaNetworkEntryPoint;
import com.fentatro.app.ui.chat.HiltWrapper_VoiceTranscriptionNetworkEntryPoint;
import com.fentatro.app.ui.fentatro.BriefAudioViewModel_HiltModules;
import com.fentatro.app.ui.fentatro.FentatroViewModel_HiltModules;
import com.fentatro.app.ui.learning.KnowledgeTrainerViewModel_HiltModules;
import com.fentatro.app.ui.media.MediaGalleryViewModel_HiltModules;
import com.fentatro.app.ui.memory.MemoryViewModel_HiltModules;
import com.fentatro.app.ui.more.MoreViewModel_HiltModules;
import com.fentatro.app.ui.onboarding.OnboardingViewModel_HiltModules;
import com.fentatro.app.ui.projects.ProjectsViewModel_HiltModules;
import com.fentatro.app.ui.reminders.AlertsViewModel_HiltModules;
import com.fentatro.app.ui.sessions.SearchViewModel_HiltModules;
import com.fentatro.app.ui.sessions.SessionListViewModel_HiltModules;
import com.fentatro.app.ui.settings.BriefSettingsViewModel_HiltModules;
import com.fentatro.app.ui.settings.DiagnosticsViewModel_HiltModules;
import com.fentatro.app.ui.settings.FentatroVoiceSettingsViewModel_HiltModules;
import com.fentatro.app.ui.settings.SearchModeSettingsViewModel_HiltModules;
import com.fentatro.app.ui.settings.SettingsViewModel_HiltModules;
import com.fentatro.app.ui.settings.ToneSettingsViewModel_HiltModules;
import com.fentatro.app.ui.webpair.WebPairConfirmViewModel_HiltModules;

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
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * A collection of Hilt components and their builders.
 */
public final class FentatroApplication_HiltComponents {
  /**
   * Only the nested types are used; the private constructor keeps the holder itself from being
   * created.
   */
  private FentatroApplication_HiltComponents() {
  }

  /**
   * The root component of the Hilt hierarchy.
   */
  @Component(modules = {
      AppModule.class,
      ApplicationContextModule.class,
      ActivityRetainedCBuilderModule.class,
      ServiceCBuilderModule.class,
      HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class
  })
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements FentatroApplication_GeneratedInjector,
      HiltWrapper_ChatMediaNetworkEntryPoint,
      HiltWrapper_VoiceTranscriptionNetworkEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Installed only in SingletonC, so ServiceC is a direct child of the root and can resolve every
   * singleton binding, including those from AppModule.
   */
  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in SingletonC, making ActivityRetainedC a child of the root.
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    /**
     * The retained component manager gets this builder through the
     * ActivityRetainedComponentBuilderEntryPoint wrapper that SingletonC implements.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than the root, so each ActivityC sees retained and
   * singleton bindings, and several activity components can hang off one retained component.
   */
  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    /**
     * ActivityComponentManager obtains this builder via ActivityComponentBuilderEntryPoint, which
     * ActivityRetainedC implements.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Besides the two builder modules that create ActivityC and ViewModelC, this lists one KeyModule
   * per ViewModel, 22 in all. ViewModelC lists a BindsModule for exactly the same 22 names, so
   * adding or removing a ViewModel means editing both lists. The lifecycle and SavedStateHandle
   * modules make those objects available to everything below this component.
   */
  @Subcomponent(modules = {
      ActivityCBuilderModule.class,
      ViewModelCBuilderModule.class,
      AlertsViewModel_HiltModules.KeyModule.class,
      BriefAudioViewModel_HiltModules.KeyModule.class,
      BriefSettingsViewModel_HiltModules.KeyModule.class,
      BriefViewModel_HiltModules.KeyModule.class,
      CalendarViewModel_HiltModules.KeyModule.class,
      ChatViewModel_HiltModules.KeyModule.class,
      DiagnosticsViewModel_HiltModules.KeyModule.class,
      FentatroViewModel_HiltModules.KeyModule.class,
      FentatroVoiceSettingsViewModel_HiltModules.KeyModule.class,
      HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
      HiltWrapper_ActivitySavedStateHandleModule.class,
      KnowledgeTrainerViewModel_HiltModules.KeyModule.class,
      MediaGalleryViewModel_HiltModules.KeyModule.class,
      MemoryViewModel_HiltModules.KeyModule.class,
      MoreViewModel_HiltModules.KeyModule.class,
      OnboardingViewModel_HiltModules.KeyModule.class,
      ProjectsViewModel_HiltModules.KeyModule.class,
      ReportBadgeViewModel_HiltModules.KeyModule.class,
      SearchModeSettingsViewModel_HiltModules.KeyModule.class,
      SearchViewModel_HiltModules.KeyModule.class,
      SessionListViewModel_HiltModules.KeyModule.class,
      SettingsViewModel_HiltModules.KeyModule.class,
      ToneSettingsViewModel_HiltModules.KeyModule.class,
      WebPairConfirmViewModel_HiltModules.KeyModule.class
  })
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Declares no methods of its own; Dagger implements the inherited builder contract, and
    // ActivityRetainedCBuilderModule exposes it under the Hilt interface.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * ViewCBuilderModule and FragmentCBuilderModule make ViewC and FragmentC children of each
   * activity component. The default ViewModel factory module backs
   * DefaultViewModelFactories.ActivityEntryPoint. The component implements the injectors of only
   * two activities, HealthPermissionsRationaleActivity and MainActivity.
   */
  @Subcomponent(modules = {
      ViewCBuilderModule.class,
      FragmentCBuilderModule.class,
      HiltWrapper_ActivityModule.class,
      HiltWrapper_DefaultViewModelFactories_ActivityModule.class
  })
  public abstract static class ActivityC implements HealthPermissionsRationaleActivity_GeneratedInjector,
      MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Bound to ActivityComponentBuilder by ActivityCBuilderModule; it adds nothing to that
    // interface.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installed in ActivityC, so each FragmentC inherits activity, retained and singleton bindings.
   */
  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    /**
     * FragmentComponentManager reaches this builder through FragmentComponentBuilderEntryPoint on
     * ActivityC.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Also installed in ActivityC, so ViewC serves views attached straight to an activity; views
   * inside fragments use ViewWithFragmentC instead.
   */
  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    /**
     * ViewComponentManager fetches this builder via ViewComponentBuilderEntryPoint on ActivityC.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, not ActivityC, so a ViewModel can resolve retained and
   * singleton bindings but never activity-scoped ones from its sibling ActivityC.
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    /**
     * Lets callers ask for ViewModelComponentBuilder and receive ViewModelC.Builder.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installs one BindsModule per ViewModel, matching the KeyModule list in ActivityRetainedC, plus
   * the HiltViewModelFactory module. ViewModelFactoriesEntryPoint gives the factory access to the
   * ViewModel bindings these modules contribute.
   */
  @Subcomponent(modules = {
      AlertsViewModel_HiltModules.BindsModule.class,
      BriefAudioViewModel_HiltModules.BindsModule.class,
      BriefSettingsViewModel_HiltModules.BindsModule.class,
      BriefViewModel_HiltModules.BindsModule.class,
      CalendarViewModel_HiltModules.BindsModule.class,
      ChatViewModel_HiltModules.BindsModule.class,
      DiagnosticsViewModel_HiltModules.BindsModule.class,
      FentatroViewModel_HiltModules.BindsModule.class,
      FentatroVoiceSettingsViewModel_HiltModules.BindsModule.class,
      HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
      KnowledgeTrainerViewModel_HiltModules.BindsModule.class,
      MediaGalleryViewModel_HiltModules.BindsModule.class,
      MemoryViewModel_HiltModules.BindsModule.class,
      MoreViewModel_HiltModules.BindsModule.class,
      OnboardingViewModel_HiltModules.BindsModule.class,
      ProjectsViewModel_HiltModules.BindsModule.class,
      ReportBadgeViewModel_HiltModules.BindsModule.class,
      SearchModeSettingsViewModel_HiltModules.BindsModule.class,
      SearchViewModel_HiltModules.BindsModule.class,
      SessionListViewModel_HiltModules.BindsModule.class,
      SettingsViewModel_HiltModules.BindsModule.class,
      ToneSettingsViewModel_HiltModules.BindsModule.class,
      WebPairConfirmViewModel_HiltModules.BindsModule.class
  })
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Adds nothing to ViewModelComponentBuilder; Dagger supplies the implementation.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * No modules, so ViewC can only resolve bindings inherited from ActivityC and its ancestors.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * Bound to ViewComponentBuilder by ViewCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Installed only in FragmentC, so ViewWithFragmentC sits below a fragment and sees fragment
   * bindings in addition to everything above them.
   */
  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    /**
     * ViewComponentManager reaches this builder through
     * ViewWithFragmentComponentBuilderEntryPoint, which FragmentC implements.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * FragmentC implements no fragment injector interface, so no fragment class gets members
   * injected through it. It only supplies default ViewModel factories through FragmentEntryPoint
   * and builds ViewWithFragmentC.
   */
  @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Bound to FragmentComponentBuilder by FragmentCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Has no modules of its own and resolves everything from FragmentC and its ancestors.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Bound to ViewWithFragmentComponentBuilder by ViewWithFragmentCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * FentatroMessagingService is the only service whose injector this component implements.
   */
  @Subcomponent
  public abstract static class ServiceC implements FentatroMessagingService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * Bound to ServiceComponentBuilder by ServiceCBuilderModule in the root component.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
