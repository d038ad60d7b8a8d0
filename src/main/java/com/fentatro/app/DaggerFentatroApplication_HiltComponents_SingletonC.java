/*
 * Wires the app's dependency-injection graph. A root singleton component builds and caches the
 * shared services, and nested components for retained activity state, activities, fragments,
 * views, view models and services reach back to it through parent references. Each singleton
 * binding is a numbered SwitchingProvider wrapped in DoubleCheck, so nothing is constructed until
 * its first get(); that call builds any missing dependencies first and caches the result. View
 * models are built fresh through a per-view-model component, whose class-name-keyed maps tell the
 * Hilt view-model factory which classes it can create. Callers start with builder(),
 * applicationContextModule() and build(), and every child component comes from a builder that its
 * parent hands out.
 */
package com.fentatro.app;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.fentatro.app.data.agent.AgentRepository;
import com.fentatro.app.data.agent.BackendAgentRepository;
import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.api.BriefSnapshotApi;
import com.fentatro.app.data.api.ChatSseClient;
import com.fentatro.app.data.auth.AccountDataMutationGate;
import com.fentatro.app.data.auth.AuthEventBus;
import com.fentatro.app.data.auth.AuthRepository;
import com.fentatro.app.data.auth.AuthTokenStore;
import com.fentatro.app.data.auth.LocalAccountDataCleaner;
import com.fentatro.app.data.auth.OnboardingProgressStore;
import com.fentatro.app.data.auth.RefreshAuthenticator;
import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.brief.BriefEngineService;
import com.fentatro.app.data.brief.ReportBadgeStore;
import com.fentatro.app.data.calendar.CalendarRepository;
import com.fentatro.app.data.chat.ChatDraftSummaryStore;
import com.fentatro.app.data.chat.ChatRepository;
import com.fentatro.app.data.chat.ChatResponseProgressStore;
import com.fentatro.app.data.chat.PendingChatAttachmentStore;
import com.fentatro.app.data.chat.PendingChatRecoveryStore;
import com.fentatro.app.data.chat.PendingLocalChatDocumentStore;
import com.fentatro.app.data.chat.PendingMediaGenerationStore;
import com.fentatro.app.data.chat.entities.AppDatabase;
import com.fentatro.app.data.chat.entities.ChatDao;
import com.fentatro.app.data.chat.entities.DailyQuestionDao;
import com.fentatro.app.data.chat.entities.OpenLoopDao;
import com.fentatro.app.data.chat.entities.ProfileDao;
import com.fentatro.app.data.currency.CurrencyRepository;
import com.fentatro.app.data.dailyq.DailyQuestionService;
import com.fentatro.app.data.features.FeatureAiRepository;
import com.fentatro.app.data.hub.HubRepository;
import com.fentatro.app.data.integrations.IntegrationSuggestionRepository;
import com.fentatro.app.data.learning.StudyDao;
import com.fentatro.app.data.learning.StudyRepository;
import com.fentatro.app.data.loops.OpenLoopRepository;
import com.fentatro.app.data.mail.MailRepository;
import com.fentatro.app.data.media.HiddenMediaStore;
import com.fentatro.app.data.media.MediaRepository;
import com.fentatro.app.data.media.MediaTrashCleanupController;
import com.fentatro.app.data.media.MediaTrashManager;
import com.fentatro.app.data.media.MediaTrashStore;
import com.fentatro.app.data.media.UploadedMediaStore;
import com.fentatro.app.data.memory.MemoryRepository;
import com.fentatro.app.data.memory.PendingMemoryFileDeletionStore;
import com.fentatro.app.data.network.NetworkMonitor;
import com.fentatro.app.data.news.InternetNewsRepository;
import com.fentatro.app.data.news.NewsArticleRepository;
import com.fentatro.app.data.news.NewsPreviewImageRepository;
import com.fentatro.app.data.news.NewsRepository;
import com.fentatro.app.data.prefs.AppPreferences;
import com.fentatro.app.data.profile.ProfileAvatarRepository;
import com.fentatro.app.data.profile.ProfileAvatarStorage;
import com.fentatro.app.data.profile.ProfileIdentityRepository;
import com.fentatro.app.data.profile.ProfileRepository;
import com.fentatro.app.data.projects.ProjectDao;
import com.fentatro.app.data.projects.ProjectRepository;
import com.fentatro.app.data.projects.ProjectUriPermissionManager;
import com.fentatro.app.data.weather.WeatherRepository;
import com.fentatro.app.di.AppModule_ProvideAccountScopedWorkCancellerFactory;
import com.fentatro.app.di.AppModule_ProvideAgentRepositoryFactory;
import com.fentatro.app.di.AppModule_ProvideApiServiceFactory;
import com.fentatro.app.di.AppModule_ProvideAuthTokenStoreFactory;
import com.fentatro.app.di.AppModule_ProvideBriefSnapshotApiFactory;
import com.fentatro.app.di.AppModule_ProvideBriefSnapshotRateLimiterFactory;
import com.fentatro.app.di.AppModule_ProvideBriefSnapshotSourceFactory;
import com.fentatro.app.di.AppModule_ProvideBriefSnapshotUploadStampStoreFactory;
import com.fentatro.app.di.AppModule_ProvideChatDaoFactory;
import com.fentatro.app.di.AppModule_ProvideDailyQuestionDaoFactory;
import com.fentatro.app.di.AppModule_ProvideDatabaseFactory;
import com.fentatro.app.di.AppModule_ProvideGsonFactory;
import com.fentatro.app.di.AppModule_ProvideImageOkHttpFactory;
import com.fentatro.app.di.AppModule_ProvideOkHttpFactory;
import com.fentatro.app.di.AppModule_ProvideOpenLoopDaoFactory;
import com.fentatro.app.di.AppModule_ProvideProfileDaoFactory;
import com.fentatro.app.di.AppModule_ProvideProjectDaoFactory;
import com.fentatro.app.di.AppModule_ProvideReminderStoreFactory;
import com.fentatro.app.di.AppModule_ProvideRetrofitFactory;
import com.fentatro.app.di.AppModule_ProvideSseOkHttpFactory;
import com.fentatro.app.di.AppModule_ProvideStudyDaoFactory;
import com.fentatro.app.di.AppModule_ProvideWeatherOkHttpFactory;
import com.fentatro.app.domain.brief.AccountScopedWorkCanceller;
import com.fentatro.app.domain.brief.AndroidBriefSnapshotSource;
import com.fentatro.app.domain.brief.BriefSnapshotRateLimiter;
import com.fentatro.app.domain.brief.BriefSnapshotSource;
import com.fentatro.app.domain.brief.BriefSnapshotUploadStampStore;
import com.fentatro.app.domain.brief.BriefSnapshotUploader;
import com.fentatro.app.domain.brief.BriefSnapshotWorkController;
import com.fentatro.app.domain.brief.SharedPreferencesBriefSnapshotUploadStampStore;
import com.fentatro.app.domain.health.HealthConnectService;
import com.fentatro.app.domain.health.HealthToolHandler;
import com.fentatro.app.domain.reminders.ReminderStore;
import com.fentatro.app.domain.reminders.RemindersToolHandler;
import com.fentatro.app.push.FentatroMessagingService;
import com.fentatro.app.push.FentatroMessagingService_MembersInjector;
import com.fentatro.app.push.PushRegistrationManager;
import com.fentatro.app.ui.ReportBadgeViewModel;
import com.fentatro.app.ui.ReportBadgeViewModel_HiltModules;
import com.fentatro.app.ui.ReportBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.ReportBadgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.brief.BriefViewModel;
import com.fentatro.app.ui.brief.BriefViewModel_HiltModules;
import com.fentatro.app.ui.brief.BriefViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.brief.BriefViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.calendar.CalendarViewModel;
import com.fentatro.app.ui.calendar.CalendarViewModel_HiltModules;
import com.fentatro.app.ui.calendar.CalendarViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.calendar.CalendarViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.chat.ChatViewModel;
import com.fentatro.app.ui.chat.ChatViewModel_HiltModules;
import com.fentatro.app.ui.chat.ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.chat.ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.fentatro.BriefAudioViewModel;
import com.fentatro.app.ui.fentatro.BriefAudioViewModel_HiltModules;
import com.fentatro.app.ui.fentatro.BriefAudioViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.fentatro.BriefAudioViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.fentatro.FentatroViewModel;
import com.fentatro.app.ui.fentatro.FentatroViewModel_HiltModules;
import com.fentatro.app.ui.fentatro.FentatroViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.fentatro.FentatroViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.learning.KnowledgeTrainerViewModel;
import com.fentatro.app.ui.learning.KnowledgeTrainerViewModel_HiltModules;
import com.fentatro.app.ui.learning.KnowledgeTrainerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.learning.KnowledgeTrainerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.media.MediaGalleryViewModel;
import com.fentatro.app.ui.media.MediaGalleryViewModel_HiltModules;
import com.fentatro.app.ui.media.MediaGalleryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.media.MediaGalleryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.memory.MemoryViewModel;
import com.fentatro.app.ui.memory.MemoryViewModel_HiltModules;
import com.fentatro.app.ui.memory.MemoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.memory.MemoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.more.MoreViewModel;
import com.fentatro.app.ui.more.MoreViewModel_HiltModules;
import com.fentatro.app.ui.more.MoreViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.more.MoreViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.onboarding.OnboardingViewModel;
import com.fentatro.app.ui.onboarding.OnboardingViewModel_HiltModules;
import com.fentatro.app.ui.onboarding.OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.onboarding.OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.projects.ProjectsViewModel;
import com.fentatro.app.ui.projects.ProjectsViewModel_HiltModules;
import com.fentatro.app.ui.projects.ProjectsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.projects.ProjectsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.reminders.AlertsViewModel;
import com.fentatro.app.ui.reminders.AlertsViewModel_HiltModules;
import com.fentatro.app.ui.reminders.AlertsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.reminders.AlertsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.sessions.SearchViewModel;
import com.fentatro.app.ui.sessions.SearchViewModel_HiltModules;
import com.fentatro.app.ui.sessions.SearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.sessions.SearchViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.sessions.SessionListViewModel;
import com.fentatro.app.ui.sessions.SessionListViewModel_HiltModules;
import com.fentatro.app.ui.sessions.SessionListViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.sessions.SessionListViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.settings.AndroidFentatroVoiceCatalog;
import com.fentatro.app.ui.settings.BriefSettingsViewModel;
import com.fentatro.app.ui.settings.BriefSettingsViewModel_HiltModules;
import com.fentatro.app.ui.settings.BriefSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.settings.BriefSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.settings.DiagnosticsViewModel;
import com.fentatro.app.ui.settings.DiagnosticsViewModel_HiltModules;
import com.fentatro.app.ui.settings.DiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.settings.DiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.settings.FentatroVoiceSettingsViewModel;
import com.fentatro.app.ui.settings.FentatroVoiceSettingsViewModel_HiltModules;
import com.fentatro.app.ui.settings.FentatroVoiceSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.settings.FentatroVoiceSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.settings.SearchModeSettingsViewModel;
import com.fentatro.app.ui.settings.SearchModeSettingsViewModel_HiltModules;
import com.fentatro.app.ui.settings.SearchModeSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.settings.SearchModeSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.settings.SettingsViewModel;
import com.fentatro.app.ui.settings.SettingsViewModel_HiltModules;
import com.fentatro.app.ui.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.settings.ToneSettingsViewModel;
import com.fentatro.app.ui.settings.ToneSettingsViewModel_HiltModules;
import com.fentatro.app.ui.settings.ToneSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.settings.ToneSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.fentatro.app.ui.webpair.WebPairConfirmViewModel;
import com.fentatro.app.ui.webpair.WebPairConfirmViewModel_HiltModules;
import com.fentatro.app.ui.webpair.WebPairConfirmViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.fentatro.app.ui.webpair.WebPairConfirmViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Holds no state and cannot be instantiated from outside. builder() is the only way in, and every
 * component implementation is a nested class below that receives its ancestors through constructor
 * arguments.
 */
public final class DaggerFentatroApplication_HiltComponents_SingletonC {
  private DaggerFentatroApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a new Builder on each call. Two separate build() calls therefore produce two
   * independent singleton graphs, each with its own DoubleCheck caches, so services from one are
   * never shared with the other.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the single module the root component needs. No other configuration is accepted, so
   * every binding that needs a Context gets it from this module.
   */
  public static final class Builder {
    /**
     * Stays null until applicationContextModule() is called, and build() refuses to continue while
     * it is null.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * A null module fails here at once with a NullPointerException instead of later at build time.
     * Calling this method twice keeps the second module.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Fails if applicationContextModule() was never called, so no root component can exist without
     * a Context source. The new SingletonCImpl only wires providers; no service object is created
     * during build().
     */
    public FentatroApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builds the component for a view hosted inside a fragment. It takes all four ancestors from the
   * FragmentCImpl that created it, so the caller only has to supply the View before build().
   */
  private static final class ViewWithFragmentCBuilder implements FentatroApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * Unlike the final ancestor fields, this is mutable builder state: view() fills it and build()
     * requires it.
     */
    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // A null view is rejected at once with a NullPointerException, so build() never sees a
      // half-set builder that passed this call.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public FentatroApplication_HiltComponents.ViewWithFragmentC build() {
      // A builder used without view() fails here rather than producing a component that is bound
      // to no view.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Same shape as the fragment-view builder, but for views attached straight to an activity, so
   * the resulting component has no fragment ancestor.
   */
  private static final class ViewCBuilder implements FentatroApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public FentatroApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      // The component receives only the activity, retained and singleton ancestors, so bindings
      // available to it are those three levels' bindings.
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Makes one ViewModelCImpl for each view-model creation. It is parented by the retained
   * component rather than by an activity, and both the SavedStateHandle and the ViewModelLifecycle
   * must be set before build().
   */
  private static final class ViewModelCBuilder implements FentatroApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * The handle that ends up inside any view model built from this component that asks for one.
     */
    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public FentatroApplication_HiltComponents.ViewModelC build() {
      // The checks run in this order, so a builder missing both values reports the
      // SavedStateHandle first.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Creates the component that sits between the singleton root and activities. Only a
   * SavedStateHandleHolder is required, and the root is the only ancestor.
   */
  private static final class ActivityRetainedCBuilder implements FentatroApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public FentatroApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      // Each build() makes a new retained component, and with it a new ActivityRetainedLifecycle
      // cache.
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Builds an activity component under a given retained component. Every activity built from the
   * same retained component shares that component's lifecycle and view-model parentage.
   */
  private static final class ActivityCBuilder implements FentatroApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public FentatroApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      // The returned component takes its singleton and retained ancestors from this builder and is
      // bound to the supplied activity.
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Builds a fragment component under an activity component. It carries the activity's three
   * ancestors so that fragment views can later be built with the full chain.
   */
  private static final class FragmentCBuilder implements FentatroApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public FentatroApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Services hang directly off the singleton root, with no retained or activity parent. Only
   * singleton bindings can therefore reach a service component.
   */
  private static final class ServiceCBuilder implements FentatroApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public FentatroApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      // A missing service fails the requirement check above, so every ServiceCImpl is created with
      // a Service argument.
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Leaf component for a view inside a fragment. It keeps references to all four ancestors and
   * defines no injection methods or bindings of its own.
   */
  private static final class ViewWithFragmentCImpl extends FentatroApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Fragment-level component. It adds no bindings; view-model factory lookups are forwarded to the
   * parent activity component, and it hands out builders for fragment views.
   */
  private static final class FragmentCImpl extends FentatroApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Fragments reuse the activity's factory source, so a fragment sees the same set of
      // view-model keys and the same retained parent for view-model components as its activity.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Passes itself as the fragment ancestor, so a view built here can reach the fragment,
      // activity, retained and singleton levels.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Leaf component for a view attached directly to an activity. It keeps three ancestors and
   * defines nothing of its own.
   */
  private static final class ViewCImpl extends FentatroApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Activity-level component. It injects the two activity classes and supplies the pieces the Hilt
   * view-model factory needs. Every view-model builder it hands out points at the same
   * ActivityRetainedCImpl, so view-model components are parented by the retained component rather
   * than by this activity.
   */
  private static final class ActivityCImpl extends FentatroApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    ActivityCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public void injectHealthPermissionsRationaleActivity(
        HealthPermissionsRationaleActivity healthPermissionsRationaleActivity) {
      // Delegates to the private helper, which sets the fields and returns the instance; the
      // public override returns nothing.
      injectHealthPermissionsRationaleActivity2(healthPermissionsRationaleActivity);
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      // Same delegation pattern as above, here for MainActivity.
      injectMainActivity2(mainActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Builds a new factory holder on each call from the class-key map and a fresh
      // ViewModelCBuilder. The keys let the Hilt factory recognise the view-model classes this
      // graph can build, and the builder creates a ViewModelCImpl for each one it builds.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // LazyClassKeyMap stores the keys as class-name strings and answers lookups by Class, so the
      // map is built from names alone. The map is rebuilt on every call.
      return LazyClassKeyMap.<Boolean>of(keySetMapOfClassOfObjectAndBooleanBuilder());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Holds 22 entries, one per view model, matching the expected size passed to the builder. Each
     * value comes from that view model's KeyModule.provide(). ImmutableMap.Builder.build() throws
     * on a duplicate key, so registering the same view model twice fails here, when the map is
     * first built.
     */
    ImmutableMap<String, Boolean> keySetMapOfClassOfObjectAndBooleanBuilder() {
      ImmutableMap.Builder<String, Boolean> mapBuilder = ImmutableMap.builderWithExpectedSize(22);
      mapBuilder.put(AlertsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AlertsViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(BriefAudioViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, BriefAudioViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(BriefSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, BriefSettingsViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(BriefViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, BriefViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(CalendarViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CalendarViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(DiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DiagnosticsViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(FentatroViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FentatroViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(FentatroVoiceSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FentatroVoiceSettingsViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(KnowledgeTrainerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, KnowledgeTrainerViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(MediaGalleryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MediaGalleryViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(MemoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MemoryViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(MoreViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MoreViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, OnboardingViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(ProjectsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProjectsViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(ReportBadgeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ReportBadgeViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(SearchModeSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SearchModeSettingsViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(SearchViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SearchViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(SessionListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SessionListViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(ToneSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ToneSettingsViewModel_HiltModules.KeyModule.provide());
      mapBuilder.put(WebPairConfirmViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, WebPairConfirmViewModel_HiltModules.KeyModule.provide());
      return mapBuilder.build();
    }

    private HealthPermissionsRationaleActivity injectHealthPermissionsRationaleActivity2(HealthPermissionsRationaleActivity instance) {
      // The only field this activity receives. AppPreferences comes from the singleton cache and
      // is created on first use.
      HealthPermissionsRationaleActivity_MembersInjector.injectAppPreferences(instance, singletonCImpl.appPreferencesProvider.get());
      return instance;
    }

    /**
     * The first three fields are resolved now. Injecting MainActivity therefore creates
     * AppPreferences, AuthRepository and TokenStore if they do not exist yet; AuthRepository's own
     * construction also resolves OnboardingProgressStore and AuthEventBus.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectAppPreferences(instance, singletonCImpl.appPreferencesProvider.get());
      MainActivity_MembersInjector.injectAuthRepository(instance, singletonCImpl.authRepositoryProvider.get());
      MainActivity_MembersInjector.injectTokenStore(instance, singletonCImpl.tokenStoreProvider.get());
      // PushRegistrationManager is passed as a Provider rather than an instance, so it and its
      // ApiService chain are built only when MainActivity calls get() on it.
      MainActivity_MembersInjector.injectPushRegistrationManager(instance, singletonCImpl.pushRegistrationManagerProvider);
      return instance;
    }
  }

  /**
   * One instance exists for each view-model creation. It wires a provider for all 22 view models,
   * but the Hilt factory pulls only the one for the requested class. That view model receives this
   * component's SavedStateHandle if its constructor takes one.
   */
  private static final class ViewModelCImpl extends FentatroApplication_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * Read by the SwitchingProvider cases for the chat, knowledge-trainer, onboarding and projects
     * view models. The other view models do not receive it.
     */
    private final SavedStateHandle savedStateHandle;

    /**
     * These providers are plain SwitchingProviders with no DoubleCheck, so each get() constructs a
     * new view model. Keeping one instance per screen is left to whoever holds the result.
     */
    Provider<AlertsViewModel> alertsViewModelProvider;

    Provider<BriefAudioViewModel> briefAudioViewModelProvider;

    Provider<BriefSettingsViewModel> briefSettingsViewModelProvider;

    Provider<BriefViewModel> briefViewModelProvider;

    Provider<CalendarViewModel> calendarViewModelProvider;

    Provider<ChatViewModel> chatViewModelProvider;

    Provider<DiagnosticsViewModel> diagnosticsViewModelProvider;

    Provider<FentatroViewModel> fentatroViewModelProvider;

    Provider<FentatroVoiceSettingsViewModel> fentatroVoiceSettingsViewModelProvider;

    Provider<KnowledgeTrainerViewModel> knowledgeTrainerViewModelProvider;

    Provider<MediaGalleryViewModel> mediaGalleryViewModelProvider;

    Provider<MemoryViewModel> memoryViewModelProvider;

    Provider<MoreViewModel> moreViewModelProvider;

    Provider<OnboardingViewModel> onboardingViewModelProvider;

    Provider<ProjectsViewModel> projectsViewModelProvider;

    Provider<ReportBadgeViewModel> reportBadgeViewModelProvider;

    Provider<SearchModeSettingsViewModel> searchModeSettingsViewModelProvider;

    Provider<SearchViewModel> searchViewModelProvider;

    Provider<SessionListViewModel> sessionListViewModelProvider;

    Provider<SettingsViewModel> settingsViewModelProvider;

    Provider<ToneSettingsViewModel> toneSettingsViewModelProvider;

    Provider<WebPairConfirmViewModel> webPairConfirmViewModelProvider;

    ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      // Runs after savedStateHandle is assigned. The providers read the handle only when get()
      // runs, so this order is not required for them, but it keeps every field set before the
      // component is used.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * The id given to each SwitchingProvider selects a case in SwitchingProvider.get(). The ids 0
     * to 21 follow the alphabetical order of the view-model names and must match the switch cases.
     * A mismatched id would hand back a different view model under this Provider's declared type.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.alertsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.briefAudioViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.briefSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.briefViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.calendarViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.chatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.diagnosticsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.fentatroViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.fentatroVoiceSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.knowledgeTrainerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.mediaGalleryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.memoryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.moreViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.onboardingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.projectsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.reportBadgeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.searchModeSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.searchViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.sessionListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.toneSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      this.webPairConfirmViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Rebuilt on every call, with providers as its values, so asking for the map creates no view
      // model; only a later get() on one entry does.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(hiltViewModelMapMapOfClassOfObjectAndProviderOfViewModelBuilder());
    }

    /**
     * Unscoped: each call wraps the application Context in a new catalog, so every
     * FentatroVoiceSettingsViewModel gets its own catalog instance.
     */
    AndroidFentatroVoiceCatalog androidFentatroVoiceCatalog() {
      return new AndroidFentatroVoiceCatalog(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Empty, so this graph registers no assisted view-model factories, and every view model is
      // created through getHiltViewModelMap().
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * Keys come from the BindsModule key classes while getViewModelKeys uses the KeyModule ones,
     * and each pair names the same view-model class, so the two maps line up entry for entry. The
     * raw Provider cast lets a Provider of a concrete view model stand in as a Provider of
     * ViewModel.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    ImmutableMap<String, javax.inject.Provider<ViewModel>> hiltViewModelMapMapOfClassOfObjectAndProviderOfViewModelBuilder(
        ) {
      ImmutableMap.Builder<String, javax.inject.Provider<ViewModel>> mapBuilder = ImmutableMap.builderWithExpectedSize(22);
      mapBuilder.put(AlertsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) alertsViewModelProvider));
      mapBuilder.put(BriefAudioViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) briefAudioViewModelProvider));
      mapBuilder.put(BriefSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) briefSettingsViewModelProvider));
      mapBuilder.put(BriefViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) briefViewModelProvider));
      mapBuilder.put(CalendarViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) calendarViewModelProvider));
      mapBuilder.put(ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatViewModelProvider));
      mapBuilder.put(DiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) diagnosticsViewModelProvider));
      mapBuilder.put(FentatroViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) fentatroViewModelProvider));
      mapBuilder.put(FentatroVoiceSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) fentatroVoiceSettingsViewModelProvider));
      mapBuilder.put(KnowledgeTrainerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) knowledgeTrainerViewModelProvider));
      mapBuilder.put(MediaGalleryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) mediaGalleryViewModelProvider));
      mapBuilder.put(MemoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) memoryViewModelProvider));
      mapBuilder.put(MoreViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) moreViewModelProvider));
      mapBuilder.put(OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) onboardingViewModelProvider));
      mapBuilder.put(ProjectsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) projectsViewModelProvider));
      mapBuilder.put(ReportBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) reportBadgeViewModelProvider));
      mapBuilder.put(SearchModeSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) searchModeSettingsViewModelProvider));
      mapBuilder.put(SearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) searchViewModelProvider));
      mapBuilder.put(SessionListViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) sessionListViewModelProvider));
      mapBuilder.put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider));
      mapBuilder.put(ToneSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) toneSettingsViewModelProvider));
      mapBuilder.put(WebPairConfirmViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) webPairConfirmViewModelProvider));
      return mapBuilder.build();
    }

    /**
     * One class serves all 22 view-model bindings. The id fixed at construction picks a switch
     * case in get(), and each case constructs its view model directly, taking dependencies from
     * the singleton root's cached providers.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      /**
       * Fixed for the provider's lifetime, so a given provider always builds the same view-model
       * type.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.fentatro.app.ui.reminders.AlertsViewModel 
          // Needs only ApiService. The first such request can still build Retrofit, the main
          // OkHttpClient, TokenStore and the refresh chain behind it.
          return (T) new AlertsViewModel(singletonCImpl.provideApiServiceProvider.get());

          case 1: // com.fentatro.app.ui.fentatro.BriefAudioViewModel 
          // Receives the application Context from the module, not an activity Context, so the view
          // model holds no reference to an activity through this argument.
          return (T) new BriefAudioViewModel(singletonCImpl.provideApiServiceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 2: // com.fentatro.app.ui.settings.BriefSettingsViewModel 
          return (T) new BriefSettingsViewModel(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 3: // com.fentatro.app.ui.brief.BriefViewModel 
          return (T) new BriefViewModel(singletonCImpl.briefEngineServiceProvider.get());

          case 4: // com.fentatro.app.ui.calendar.CalendarViewModel 
          return (T) new CalendarViewModel(singletonCImpl.calendarRepositoryProvider.get(), singletonCImpl.appPreferencesProvider.get());

          case 5: // com.fentatro.app.ui.chat.ChatViewModel 
          // The widest constructor here. It pulls many singletons at once, so opening the first
          // chat screen can create a large part of the graph (repositories, database, HTTP
          // clients) on the calling thread. The SavedStateHandle is the only argument specific to
          // this view-model instance; everything else is shared with other consumers.
          return (T) new ChatViewModel(singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.provideApiServiceProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.briefEngineServiceProvider.get(), singletonCImpl.memoryRepositoryProvider.get(), singletonCImpl.appPreferencesProvider.get(), singletonCImpl.integrationSuggestionRepositoryProvider.get(), singletonCImpl.openLoopRepositoryProvider.get(), singletonCImpl.healthToolHandlerProvider.get(), singletonCImpl.remindersToolHandlerProvider.get(), singletonCImpl.calendarRepositoryProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.uploadedMediaStoreProvider.get(), singletonCImpl.reportBadgeStoreProvider.get(), singletonCImpl.projectRepositoryProvider.get(), singletonCImpl.studyRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.pendingChatRecoveryStoreProvider.get(), singletonCImpl.pendingChatAttachmentStoreProvider.get(), singletonCImpl.pendingLocalChatDocumentStoreProvider.get(), singletonCImpl.pendingMediaGenerationStoreProvider.get(), singletonCImpl.chatResponseProgressStoreProvider.get(), viewModelCImpl.savedStateHandle);

          case 6: // com.fentatro.app.ui.settings.DiagnosticsViewModel 
          // Shares ChatRepository, MemoryRepository, NetworkMonitor and TokenStore with the chat
          // view model, so both see the same instances.
          return (T) new DiagnosticsViewModel(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.memoryRepositoryProvider.get(), singletonCImpl.networkMonitorProvider.get(), singletonCImpl.tokenStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 7: // com.fentatro.app.ui.fentatro.FentatroViewModel 
          // AgentRepository comes from provideAgentRepositoryProvider, which wraps the
          // BackendAgentRepository singleton and, through it, HubRepository. The weather, currency
          // and news repositories are singletons shared with their other consumers in this graph.
          return (T) new FentatroViewModel(singletonCImpl.provideAgentRepositoryProvider.get(), singletonCImpl.appPreferencesProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.weatherRepositoryProvider.get(), singletonCImpl.currencyRepositoryProvider.get(), singletonCImpl.newsRepositoryProvider.get(), singletonCImpl.newsArticleRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.onboardingProgressStoreProvider.get(), singletonCImpl.calendarRepositoryProvider.get(), singletonCImpl.healthConnectServiceProvider.get(), singletonCImpl.mailRepositoryProvider.get());

          case 8: // com.fentatro.app.ui.settings.FentatroVoiceSettingsViewModel 
          // The catalog is built new for this view model through the unscoped helper above, while
          // AppPreferences is the shared singleton.
          return (T) new FentatroVoiceSettingsViewModel(singletonCImpl.appPreferencesProvider.get(), viewModelCImpl.androidFentatroVoiceCatalog());

          case 9: // com.fentatro.app.ui.learning.KnowledgeTrainerViewModel 
          // FeatureAiRepository itself depends on ChatRepository and MemoryRepository, so the
          // first knowledge-trainer screen may build those too.
          return (T) new KnowledgeTrainerViewModel(singletonCImpl.studyRepositoryProvider.get(), singletonCImpl.featureAiRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get(), viewModelCImpl.savedStateHandle);

          case 10: // com.fentatro.app.ui.media.MediaGalleryViewModel 
          // All four media objects are singletons. MediaTrashCleanupController is built from the
          // same MediaTrashManager this view model receives, so the two share one manager
          // instance.
          return (T) new MediaGalleryViewModel(singletonCImpl.mediaRepositoryProvider.get(), singletonCImpl.mediaTrashStoreProvider.get(), singletonCImpl.mediaTrashManagerProvider.get(), singletonCImpl.mediaTrashCleanupControllerProvider.get());

          case 11: // com.fentatro.app.ui.memory.MemoryViewModel 
          // Receives the same OpenLoopRepository and IntegrationSuggestionRepository instances as
          // the chat view model.
          return (T) new MemoryViewModel(singletonCImpl.memoryRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.integrationSuggestionRepositoryProvider.get(), singletonCImpl.openLoopRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 12: // com.fentatro.app.ui.more.MoreViewModel 
          return (T) new MoreViewModel(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.appPreferencesProvider.get());

          case 13: // com.fentatro.app.ui.onboarding.OnboardingViewModel 
          // ProfileRepository arrives as a Provider, so it, along with the database and ProfileDao
          // behind it, is created only when the view model calls get(). The other dependencies are
          // resolved now.
          return (T) new OnboardingViewModel(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.profileRepositoryProvider, singletonCImpl.appPreferencesProvider.get(), viewModelCImpl.savedStateHandle);

          case 14: // com.fentatro.app.ui.projects.ProjectsViewModel 
          return (T) new ProjectsViewModel(singletonCImpl.projectRepositoryProvider.get(), viewModelCImpl.savedStateHandle);

          case 15: // com.fentatro.app.ui.ReportBadgeViewModel 
          // Both dependencies arrive as Providers, so creating this view model constructs nothing
          // else. BriefEngineService and ReportBadgeStore are built on the view model's first
          // get() on each.
          return (T) new ReportBadgeViewModel(singletonCImpl.briefEngineServiceProvider, singletonCImpl.reportBadgeStoreProvider);

          case 16: // com.fentatro.app.ui.settings.SearchModeSettingsViewModel 
          // Uses AuthTokenStore, the singleton built from TokenStore, rather than TokenStore
          // itself, as does ToneSettingsViewModel below.
          return (T) new SearchModeSettingsViewModel(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.provideAuthTokenStoreProvider.get());

          case 17: // com.fentatro.app.ui.sessions.SearchViewModel 
          return (T) new SearchViewModel(singletonCImpl.chatRepositoryProvider.get());

          case 18: // com.fentatro.app.ui.sessions.SessionListViewModel 
          // Shares ChatResponseProgressStore and PendingChatRecoveryStore with the chat view
          // model. ChatDraftSummaryStore is used by no other binding in this graph.
          return (T) new SessionListViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.projectRepositoryProvider.get(), singletonCImpl.chatResponseProgressStoreProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.pendingChatRecoveryStoreProvider.get(), singletonCImpl.chatDraftSummaryStoreProvider.get());

          case 19: // com.fentatro.app.ui.settings.SettingsViewModel 
          // Resolves many singletons at once, including ProfileIdentityRepository and
          // ProfileAvatarRepository, which in turn resolve ProfileRepository and
          // ProfileAvatarStorage.
          return (T) new SettingsViewModel(singletonCImpl.authRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.mailRepositoryProvider.get(), singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.briefEngineServiceProvider.get(), singletonCImpl.appPreferencesProvider.get(), singletonCImpl.openLoopRepositoryProvider.get(), singletonCImpl.dailyQuestionServiceProvider.get(), singletonCImpl.healthConnectServiceProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.profileIdentityRepositoryProvider.get(), singletonCImpl.weatherRepositoryProvider.get(), singletonCImpl.profileAvatarRepositoryProvider.get(), singletonCImpl.studyRepositoryProvider.get());

          case 20: // com.fentatro.app.ui.settings.ToneSettingsViewModel 
          return (T) new ToneSettingsViewModel(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.provideAuthTokenStoreProvider.get());

          case 21: // com.fentatro.app.ui.webpair.WebPairConfirmViewModel 
          // Needs ApiService and TokenStore, both shared singletons.
          return (T) new WebPairConfirmViewModel(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get());

          // Reached only if an id outside 0 to 21 is used. The AssertionError carries the bad id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Parent of both activity components and view-model components. Its only binding of its own is
   * the ActivityRetainedLifecycle; everything else is looked up on the singleton root.
   */
  private static final class ActivityRetainedCImpl extends FentatroApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Assigned once in initialize() and read by getActivityRetainedLifecycle().
     */
    Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Wrapped in DoubleCheck, so each retained component holds one lifecycle object: every get()
      // on this component returns it, while a different retained component gets its own.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each call yields a new activity builder tied to this retained component, so all activities
      // built from it share its lifecycle.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Same id-switch pattern as the other SwitchingProviders, with a single case.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Built by the Hilt lifecycle module's factory with no arguments. Caching comes from the
          // DoubleCheck around this provider.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Service-level component whose only job is injecting the messaging service from root
   * singletons.
   */
  private static final class ServiceCImpl extends FentatroApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectFentatroMessagingService(FentatroMessagingService fentatroMessagingService) {
      injectFentatroMessagingService2(fentatroMessagingService);
    }

    /**
     * All three dependencies are resolved immediately. Injecting the messaging service therefore
     * creates PushRegistrationManager, and with it ApiService and the Retrofit and OkHttp chain,
     * if they were not built yet.
     */
    private FentatroMessagingService injectFentatroMessagingService2(
        FentatroMessagingService instance) {
      FentatroMessagingService_MembersInjector.injectPushRegistrationManager(instance, singletonCImpl.pushRegistrationManagerProvider.get());
      FentatroMessagingService_MembersInjector.injectAppPreferences(instance, singletonCImpl.appPreferencesProvider.get());
      FentatroMessagingService_MembersInjector.injectTokenStore(instance, singletonCImpl.tokenStoreProvider.get());
      return instance;
    }
  }

  /**
   * Root of the graph and owner of every cached service. Each Provider field is a DoubleCheck
   * around a SwitchingProvider whose id selects a case in SwitchingProvider.get(). Child
   * components hold no copies of these services; they read these fields through their
   * singletonCImpl reference.
   */
  private static final class SingletonCImpl extends FentatroApplication_HiltComponents.SingletonC {
    /**
     * Lets any binding obtain the application Context on demand through
     * ApplicationContextModule_ProvideContextFactory.
     */
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * These fields are package-visible and assigned once during construction. They cannot be final
     * because they are assigned inside the initialize methods rather than in the constructor body.
     */
    Provider<AccountDataMutationGate> accountDataMutationGateProvider;

    Provider<AppPreferences> appPreferencesProvider;

    Provider<AuthEventBus> authEventBusProvider;

    Provider<AuthRepository> authRepositoryProvider;

    Provider<BackendAgentRepository> backendAgentRepositoryProvider;

    Provider<BriefEngineService> briefEngineServiceProvider;

    Provider<BriefSnapshotUploader> briefSnapshotUploaderProvider;

    Provider<BriefSnapshotWorkController> briefSnapshotWorkControllerProvider;

    Provider<CalendarRepository> calendarRepositoryProvider;

    Provider<ChatDraftSummaryStore> chatDraftSummaryStoreProvider;

    Provider<ChatRepository> chatRepositoryProvider;

    Provider<ChatResponseProgressStore> chatResponseProgressStoreProvider;

    Provider<ChatSseClient> chatSseClientProvider;

    Provider<CurrencyRepository> currencyRepositoryProvider;

    Provider<DailyQuestionService> dailyQuestionServiceProvider;

    Provider<FeatureAiRepository> featureAiRepositoryProvider;

    Provider<HealthConnectService> healthConnectServiceProvider;

    Provider<HealthToolHandler> healthToolHandlerProvider;

    Provider<HiddenMediaStore> hiddenMediaStoreProvider;

    Provider<HubRepository> hubRepositoryProvider;

    Provider<IntegrationSuggestionRepository> integrationSuggestionRepositoryProvider;

    Provider<InternetNewsRepository> internetNewsRepositoryProvider;

    Provider<LocalAccountDataCleaner> localAccountDataCleanerProvider;

    Provider<MailRepository> mailRepositoryProvider;

    Provider<MediaRepository> mediaRepositoryProvider;

    Provider<MediaTrashCleanupController> mediaTrashCleanupControllerProvider;

    Provider<MediaTrashManager> mediaTrashManagerProvider;

    Provider<MediaTrashStore> mediaTrashStoreProvider;

    Provider<MemoryRepository> memoryRepositoryProvider;

    Provider<NetworkMonitor> networkMonitorProvider;

    Provider<NewsArticleRepository> newsArticleRepositoryProvider;

    Provider<NewsPreviewImageRepository> newsPreviewImageRepositoryProvider;

    Provider<NewsRepository> newsRepositoryProvider;

    Provider<OnboardingProgressStore> onboardingProgressStoreProvider;

    Provider<OpenLoopRepository> openLoopRepositoryProvider;

    Provider<PendingChatAttachmentStore> pendingChatAttachmentStoreProvider;

    Provider<PendingChatRecoveryStore> pendingChatRecoveryStoreProvider;

    Provider<PendingLocalChatDocumentStore> pendingLocalChatDocumentStoreProvider;

    Provider<PendingMediaGenerationStore> pendingMediaGenerationStoreProvider;

    Provider<PendingMemoryFileDeletionStore> pendingMemoryFileDeletionStoreProvider;

    Provider<ProfileAvatarRepository> profileAvatarRepositoryProvider;

    Provider<ProfileAvatarStorage> profileAvatarStorageProvider;

    Provider<ProfileIdentityRepository> profileIdentityRepositoryProvider;

    Provider<ProfileRepository> profileRepositoryProvider;

    Provider<ProjectRepository> projectRepositoryProvider;

    Provider<ProjectUriPermissionManager> projectUriPermissionManagerProvider;

    Provider<AccountScopedWorkCanceller> provideAccountScopedWorkCancellerProvider;

    Provider<AgentRepository> provideAgentRepositoryProvider;

    Provider<ApiService> provideApiServiceProvider;

    Provider<AuthTokenStore> provideAuthTokenStoreProvider;

    Provider<BriefSnapshotApi> provideBriefSnapshotApiProvider;

    Provider<BriefSnapshotRateLimiter> provideBriefSnapshotRateLimiterProvider;

    Provider<BriefSnapshotSource> provideBriefSnapshotSourceProvider;

    Provider<BriefSnapshotUploadStampStore> provideBriefSnapshotUploadStampStoreProvider;

    Provider<AppDatabase> provideDatabaseProvider;

    Provider<Gson> provideGsonProvider;

    /**
     * Image client, built from TokenStore and RefreshAuthenticator by its own factory method, so
     * it is an OkHttpClient instance separate from the main client. authenticatedMediaClient()
     * returns it.
     */
    Provider<OkHttpClient> provideImageOkHttpProvider;

    /**
     * Main client. Retrofit, and through it ApiService and BriefSnapshotApi, use it; the SSE
     * client is derived from it, and authenticatedVoiceClient() returns it.
     */
    Provider<OkHttpClient> provideOkHttpProvider;

    Provider<ReminderStore> provideReminderStoreProvider;

    Provider<Retrofit> provideRetrofitProvider;

    /**
     * SSE client, derived from the main client by its factory and used only by ChatSseClient in
     * this graph.
     */
    Provider<OkHttpClient> provideSseOkHttpProvider;

    /**
     * Weather client. Its factory takes no token or authenticator; WeatherRepository and
     * CurrencyRepository share it, and LocalAccountDataCleaner also receives it.
     */
    Provider<OkHttpClient> provideWeatherOkHttpProvider;

    Provider<PushRegistrationManager> pushRegistrationManagerProvider;

    Provider<RefreshAuthenticator> refreshAuthenticatorProvider;

    Provider<RemindersToolHandler> remindersToolHandlerProvider;

    Provider<ReportBadgeStore> reportBadgeStoreProvider;

    Provider<StudyRepository> studyRepositoryProvider;

    Provider<TokenStore> tokenStoreProvider;

    Provider<UploadedMediaStore> uploadedMediaStoreProvider;

    Provider<WeatherRepository> weatherRepositoryProvider;

    SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      // The three initialize methods only assign providers and construct no services. Their order
      // matters only in that every field is set before the first get(), because a
      // SwitchingProvider reads its sibling provider fields when get() runs, not when it is
      // created.
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);

    }

    /**
     * Unscoped helper that makes a new source from the mail, calendar and health singletons on
     * each call. Only case 10 calls it, and that result is cached by the DoubleCheck around
     * provideBriefSnapshotSourceProvider.
     */
    AndroidBriefSnapshotSource androidBriefSnapshotSource() {
      return new AndroidBriefSnapshotSource(mailRepositoryProvider.get(), calendarRepositoryProvider.get(), healthConnectServiceProvider.get());
    }

    /**
     * Unscoped helper used only by case 17, whose result is cached by
     * provideBriefSnapshotUploadStampStoreProvider.
     */
    SharedPreferencesBriefSnapshotUploadStampStore sharedPreferencesBriefSnapshotUploadStampStore(
        ) {
      return new SharedPreferencesBriefSnapshotUploadStampStore(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Not cached here: each call asks the single AppDatabase for its DAO again. ChatRepository and
     * MediaRepository each call this separately.
     */
    ChatDao chatDao() {
      return AppModule_ProvideChatDaoFactory.provideChatDao(provideDatabaseProvider.get());
    }

    /**
     * Called by the ProfileRepository, BriefEngineService and IntegrationSuggestionRepository
     * cases, each on its own first construction.
     */
    ProfileDao profileDao() {
      return AppModule_ProvideProfileDaoFactory.provideProfileDao(provideDatabaseProvider.get());
    }

    /**
     * Used only by OpenLoopRepository. Opening the DAO creates AppDatabase if it does not exist
     * yet.
     */
    OpenLoopDao openLoopDao() {
      return AppModule_ProvideOpenLoopDaoFactory.provideOpenLoopDao(provideDatabaseProvider.get());
    }

    /**
     * Used only by ProjectRepository.
     */
    ProjectDao projectDao() {
      return AppModule_ProvideProjectDaoFactory.provideProjectDao(provideDatabaseProvider.get());
    }

    /**
     * Used only by StudyRepository.
     */
    StudyDao studyDao() {
      return AppModule_ProvideStudyDaoFactory.provideStudyDao(provideDatabaseProvider.get());
    }

    /**
     * Used only by DailyQuestionService.
     */
    DailyQuestionDao dailyQuestionDao() {
      return AppModule_ProvideDailyQuestionDaoFactory.provideDailyQuestionDao(provideDatabaseProvider.get());
    }

    /**
     * Ids are not assigned in field order. Each id is the switch case that builds that type; for
     * example, tokenStoreProvider uses 5 and briefSnapshotWorkControllerProvider uses 0. Changing
     * an id here without changing the switch would make a provider build the wrong type.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      this.tokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<TokenStore>(singletonCImpl, 5));
      this.provideAuthTokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<AuthTokenStore>(singletonCImpl, 7));
      this.authEventBusProvider = DoubleCheck.provider(new SwitchingProvider<AuthEventBus>(singletonCImpl, 8));
      this.provideGsonProvider = DoubleCheck.provider(new SwitchingProvider<Gson>(singletonCImpl, 9));
      // RefreshAuthenticator is cached, so the main and image clients receive the same
      // authenticator instance.
      this.refreshAuthenticatorProvider = DoubleCheck.provider(new SwitchingProvider<RefreshAuthenticator>(singletonCImpl, 6));
      this.provideOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 4));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 3));
      this.provideBriefSnapshotApiProvider = DoubleCheck.provider(new SwitchingProvider<BriefSnapshotApi>(singletonCImpl, 2));
      this.provideApiServiceProvider = DoubleCheck.provider(new SwitchingProvider<ApiService>(singletonCImpl, 12));
      this.mailRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MailRepository>(singletonCImpl, 11));
      this.appPreferencesProvider = DoubleCheck.provider(new SwitchingProvider<AppPreferences>(singletonCImpl, 14));
      this.calendarRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CalendarRepository>(singletonCImpl, 13));
      this.healthConnectServiceProvider = DoubleCheck.provider(new SwitchingProvider<HealthConnectService>(singletonCImpl, 15));
      this.provideBriefSnapshotSourceProvider = DoubleCheck.provider(new SwitchingProvider<BriefSnapshotSource>(singletonCImpl, 10));
      this.provideBriefSnapshotUploadStampStoreProvider = DoubleCheck.provider(new SwitchingProvider<BriefSnapshotUploadStampStore>(singletonCImpl, 17));
      this.provideBriefSnapshotRateLimiterProvider = DoubleCheck.provider(new SwitchingProvider<BriefSnapshotRateLimiter>(singletonCImpl, 16));
      this.briefSnapshotUploaderProvider = DoubleCheck.provider(new SwitchingProvider<BriefSnapshotUploader>(singletonCImpl, 1));
      this.briefSnapshotWorkControllerProvider = DoubleCheck.provider(new SwitchingProvider<BriefSnapshotWorkController>(singletonCImpl, 0));
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<AppDatabase>(singletonCImpl, 21));
      this.uploadedMediaStoreProvider = DoubleCheck.provider(new SwitchingProvider<UploadedMediaStore>(singletonCImpl, 22));
      this.hiddenMediaStoreProvider = DoubleCheck.provider(new SwitchingProvider<HiddenMediaStore>(singletonCImpl, 23));
      this.mediaTrashStoreProvider = DoubleCheck.provider(new SwitchingProvider<MediaTrashStore>(singletonCImpl, 24));
      this.mediaRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MediaRepository>(singletonCImpl, 20));
      // The SSE client and ChatSseClient are wired here, but nothing is created until
      // ChatRepository or another consumer first asks for them.
      this.provideSseOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 27));
      this.chatSseClientProvider = DoubleCheck.provider(new SwitchingProvider<ChatSseClient>(singletonCImpl, 26));
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      // Same kind of assignments as initialize(), and nothing is constructed here either.
      // ChatRepository and the media trash providers reference each other's fields only inside
      // get().
      this.chatRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ChatRepository>(singletonCImpl, 25));
      this.mediaTrashManagerProvider = DoubleCheck.provider(new SwitchingProvider<MediaTrashManager>(singletonCImpl, 19));
      this.mediaTrashCleanupControllerProvider = DoubleCheck.provider(new SwitchingProvider<MediaTrashCleanupController>(singletonCImpl, 18));
      this.pushRegistrationManagerProvider = DoubleCheck.provider(new SwitchingProvider<PushRegistrationManager>(singletonCImpl, 28));
      this.onboardingProgressStoreProvider = DoubleCheck.provider(new SwitchingProvider<OnboardingProgressStore>(singletonCImpl, 30));
      this.chatResponseProgressStoreProvider = DoubleCheck.provider(new SwitchingProvider<ChatResponseProgressStore>(singletonCImpl, 32));
      this.pendingChatAttachmentStoreProvider = DoubleCheck.provider(new SwitchingProvider<PendingChatAttachmentStore>(singletonCImpl, 33));
      this.pendingLocalChatDocumentStoreProvider = DoubleCheck.provider(new SwitchingProvider<PendingLocalChatDocumentStore>(singletonCImpl, 34));
      this.pendingMemoryFileDeletionStoreProvider = DoubleCheck.provider(new SwitchingProvider<PendingMemoryFileDeletionStore>(singletonCImpl, 36));
      this.networkMonitorProvider = DoubleCheck.provider(new SwitchingProvider<NetworkMonitor>(singletonCImpl, 37));
      this.memoryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MemoryRepository>(singletonCImpl, 35));
      this.hubRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<HubRepository>(singletonCImpl, 39));
      this.backendAgentRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<BackendAgentRepository>(singletonCImpl, 38));
      this.provideWeatherOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 41));
      this.weatherRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<WeatherRepository>(singletonCImpl, 40));
      this.projectUriPermissionManagerProvider = DoubleCheck.provider(new SwitchingProvider<ProjectUriPermissionManager>(singletonCImpl, 42));
      this.provideAccountScopedWorkCancellerProvider = DoubleCheck.provider(new SwitchingProvider<AccountScopedWorkCanceller>(singletonCImpl, 43));
      this.accountDataMutationGateProvider = DoubleCheck.provider(new SwitchingProvider<AccountDataMutationGate>(singletonCImpl, 44));
      this.provideImageOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 45));
      this.localAccountDataCleanerProvider = DoubleCheck.provider(new SwitchingProvider<LocalAccountDataCleaner>(singletonCImpl, 31));
      this.profileAvatarStorageProvider = DoubleCheck.provider(new SwitchingProvider<ProfileAvatarStorage>(singletonCImpl, 47));
      this.profileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ProfileRepository>(singletonCImpl, 49));
      this.profileIdentityRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ProfileIdentityRepository>(singletonCImpl, 48));
      this.profileAvatarRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ProfileAvatarRepository>(singletonCImpl, 46));
      // Assigned after the providers it references, though the order does not matter because
      // AuthRepository is not built until its first get().
      this.authRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepository>(singletonCImpl, 29));
    }

    /**
     * Last batch of provider assignments. When this returns, every Provider field of the root is
     * non-null and ready for lazy use.
     */
    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      this.briefEngineServiceProvider = DoubleCheck.provider(new SwitchingProvider<BriefEngineService>(singletonCImpl, 50));
      this.integrationSuggestionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<IntegrationSuggestionRepository>(singletonCImpl, 51));
      this.openLoopRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<OpenLoopRepository>(singletonCImpl, 52));
      this.healthToolHandlerProvider = DoubleCheck.provider(new SwitchingProvider<HealthToolHandler>(singletonCImpl, 53));
      this.provideReminderStoreProvider = DoubleCheck.provider(new SwitchingProvider<ReminderStore>(singletonCImpl, 55));
      this.remindersToolHandlerProvider = DoubleCheck.provider(new SwitchingProvider<RemindersToolHandler>(singletonCImpl, 54));
      this.reportBadgeStoreProvider = DoubleCheck.provider(new SwitchingProvider<ReportBadgeStore>(singletonCImpl, 56));
      this.projectRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ProjectRepository>(singletonCImpl, 57));
      this.studyRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<StudyRepository>(singletonCImpl, 58));
      this.pendingChatRecoveryStoreProvider = DoubleCheck.provider(new SwitchingProvider<PendingChatRecoveryStore>(singletonCImpl, 59));
      this.pendingMediaGenerationStoreProvider = DoubleCheck.provider(new SwitchingProvider<PendingMediaGenerationStore>(singletonCImpl, 60));
      this.provideAgentRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<AgentRepository>(singletonCImpl, 61));
      this.currencyRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CurrencyRepository>(singletonCImpl, 62));
      this.newsPreviewImageRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<NewsPreviewImageRepository>(singletonCImpl, 65));
      this.internetNewsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<InternetNewsRepository>(singletonCImpl, 64));
      this.newsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<NewsRepository>(singletonCImpl, 63));
      this.newsArticleRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<NewsArticleRepository>(singletonCImpl, 66));
      this.featureAiRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FeatureAiRepository>(singletonCImpl, 67));
      this.chatDraftSummaryStoreProvider = DoubleCheck.provider(new SwitchingProvider<ChatDraftSummaryStore>(singletonCImpl, 68));
      this.dailyQuestionServiceProvider = DoubleCheck.provider(new SwitchingProvider<DailyQuestionService>(singletonCImpl, 69));
    }

    @Override
    public void injectFentatroApplication(FentatroApplication fentatroApplication) {
      // Delegates to the private helper, which sets the application's fields.
      injectFentatroApplication2(fentatroApplication);
    }

    /**
     * Exposes the main authenticated client, the same instance Retrofit uses, as a component entry
     * point.
     */
    @Override
    public OkHttpClient authenticatedVoiceClient() {
      return provideOkHttpProvider.get();
    }

    @Override
    public OkHttpClient authenticatedMediaClient() {
      // Returns the cached image client rather than the main one, so code that asks for the media
      // client does not share connection settings with Retrofit.
      return provideImageOkHttpProvider.get();
    }

    @Override
    public TokenStore tokenStore() {
      // Entry point for the shared TokenStore, which is the same instance every repository here
      // receives.
      return tokenStoreProvider.get();
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Returns an empty set, so no value is contributed for this Hilt option.
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call creates a new builder and so a new retained component, each with its own
      // lifecycle cache.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Each call yields a builder for a new service component. All service components share this
      // root's singletons.
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Gives the application Providers for all six fields rather than instances, so injecting the
     * application builds none of these services. Each service is created when the application
     * first calls get(), and later calls reuse the cached instance.
     */
    private FentatroApplication injectFentatroApplication2(FentatroApplication instance) {
      FentatroApplication_MembersInjector.injectBriefSnapshotWorkController(instance, briefSnapshotWorkControllerProvider);
      FentatroApplication_MembersInjector.injectMediaTrashCleanupController(instance, mediaTrashCleanupControllerProvider);
      FentatroApplication_MembersInjector.injectPushRegistrationManager(instance, pushRegistrationManagerProvider);
      FentatroApplication_MembersInjector.injectAuthRepository(instance, authRepositoryProvider);
      FentatroApplication_MembersInjector.injectAppPreferences(instance, appPreferencesProvider);
      FentatroApplication_MembersInjector.injectImageOkHttp(instance, provideImageOkHttpProvider);
      return instance;
    }

    /**
     * Creates each root service by id. A case calls other providers' get() for its dependencies,
     * so the first request for a service builds its whole missing dependency chain depth-first and
     * caches each link in that link's DoubleCheck.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // For example, the first chatRepositoryProvider.get() runs case 25, which asks for
        // ApiService (12). That asks for Retrofit (3), which asks for the main OkHttpClient (4);
        // case 4 needs TokenStore (5) and RefreshAuthenticator (6), and case 6 needs
        // AuthTokenStore (7, reusing TokenStore), AuthEventBus (8) and Gson (9). Case 25 then gets
        // ChatSseClient (26), whose SSE client (27) reuses the cached main client, and chatDao()
        // opens AppDatabase (21).
        switch (id) {
          case 0: // com.fentatro.app.domain.brief.BriefSnapshotWorkController 
          // The uploader arrives as a Provider, so building the controller resolves only
          // TokenStore. The uploader and its API, source and rate-limiter chain wait until the
          // controller calls get().
          return (T) new BriefSnapshotWorkController(singletonCImpl.briefSnapshotUploaderProvider, singletonCImpl.tokenStoreProvider.get());

          case 1: // com.fentatro.app.domain.brief.BriefSnapshotUploader 
          // Combines the snapshot API, the data source, the rate limiter and AuthTokenStore. Each
          // is a cached singleton, so the uploader shares them with any other consumer.
          return (T) new BriefSnapshotUploader(singletonCImpl.provideBriefSnapshotApiProvider.get(), singletonCImpl.provideBriefSnapshotSourceProvider.get(), singletonCImpl.provideBriefSnapshotRateLimiterProvider.get(), singletonCImpl.provideAuthTokenStoreProvider.get());

          case 2: // com.fentatro.app.data.api.BriefSnapshotApi 
          // Shares the same Retrofit, and so the same main OkHttpClient, as ApiService.
          return (T) AppModule_ProvideBriefSnapshotApiFactory.provideBriefSnapshotApi(singletonCImpl.provideRetrofitProvider.get());

          case 3: // retrofit2.Retrofit 
          // One Retrofit for the whole graph, built from the main client and the shared Gson.
          return (T) AppModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideOkHttpProvider.get(), singletonCImpl.provideGsonProvider.get());

          case 4: // okhttp3.OkHttpClient 
          // The main client is built from TokenStore and RefreshAuthenticator, so requests made
          // through Retrofit go through those two objects.
          return (T) AppModule_ProvideOkHttpFactory.provideOkHttp(singletonCImpl.tokenStoreProvider.get(), singletonCImpl.refreshAuthenticatorProvider.get());

          case 5: // com.fentatro.app.data.auth.TokenStore 
          // Needs only the application Context, so it sits at the bottom of most dependency chains
          // here.
          return (T) new TokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 6: // com.fentatro.app.data.auth.RefreshAuthenticator 
          // Uses AuthTokenStore rather than TokenStore directly, plus the shared AuthEventBus and
          // Gson.
          return (T) new RefreshAuthenticator(singletonCImpl.provideAuthTokenStoreProvider.get(), singletonCImpl.authEventBusProvider.get(), singletonCImpl.provideGsonProvider.get());

          case 7: // com.fentatro.app.data.auth.AuthTokenStore 
          // Built from the TokenStore singleton, so both types refer to the same underlying store
          // instance.
          return (T) AppModule_ProvideAuthTokenStoreFactory.provideAuthTokenStore(singletonCImpl.tokenStoreProvider.get());

          case 8: // com.fentatro.app.data.auth.AuthEventBus 
          // Takes no arguments. The one cached instance is shared by RefreshAuthenticator and
          // AuthRepository.
          return (T) new AuthEventBus();

          case 9: // com.google.gson.Gson 
          return (T) AppModule_ProvideGsonFactory.provideGson();

          case 10: // com.fentatro.app.domain.brief.BriefSnapshotSource 
          // Built from the unscoped helper, so the mail, calendar and health singletons are
          // resolved here on the source's first construction.
          return (T) AppModule_ProvideBriefSnapshotSourceFactory.provideBriefSnapshotSource(singletonCImpl.androidBriefSnapshotSource());

          case 11: // com.fentatro.app.data.mail.MailRepository 
          // Depends on ApiService, so building the snapshot source also builds the Retrofit chain.
          return (T) new MailRepository(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 12: // com.fentatro.app.data.api.ApiService 
          return (T) AppModule_ProvideApiServiceFactory.provideApiService(singletonCImpl.provideRetrofitProvider.get());

          case 13: // com.fentatro.app.data.calendar.CalendarRepository 
          // Shares AppPreferences with the view models. ReminderStore is built from this same
          // repository instance.
          return (T) new CalendarRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.appPreferencesProvider.get());

          case 14: // com.fentatro.app.data.prefs.AppPreferences 
          return (T) new AppPreferences(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // com.fentatro.app.domain.health.HealthConnectService 
          return (T) new HealthConnectService(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 16: // com.fentatro.app.domain.brief.BriefSnapshotRateLimiter 
          // Built from the upload-stamp store resolved through
          // provideBriefSnapshotUploadStampStoreProvider.
          return (T) AppModule_ProvideBriefSnapshotRateLimiterFactory.provideBriefSnapshotRateLimiter(singletonCImpl.provideBriefSnapshotUploadStampStoreProvider.get());

          case 17: // com.fentatro.app.domain.brief.BriefSnapshotUploadStampStore 
          return (T) AppModule_ProvideBriefSnapshotUploadStampStoreFactory.provideBriefSnapshotUploadStampStore(singletonCImpl.sharedPreferencesBriefSnapshotUploadStampStore());

          case 18: // com.fentatro.app.data.media.MediaTrashCleanupController 
          // Built from the cached MediaTrashManager, the same instance MediaGalleryViewModel
          // receives.
          return (T) new MediaTrashCleanupController(singletonCImpl.mediaTrashManagerProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 19: // com.fentatro.app.data.media.MediaTrashManager 
          // Pulls ChatRepository, so building the trash manager can build the whole chat and
          // network chain.
          return (T) new MediaTrashManager(singletonCImpl.mediaRepositoryProvider.get(), singletonCImpl.mediaTrashStoreProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 20: // com.fentatro.app.data.media.MediaRepository 
          // Takes a DAO from the unscoped chatDao() helper, while the three media stores are the
          // cached singletons that ChatRepository also receives.
          return (T) new MediaRepository(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.chatDao(), singletonCImpl.uploadedMediaStoreProvider.get(), singletonCImpl.hiddenMediaStoreProvider.get(), singletonCImpl.mediaTrashStoreProvider.get(), singletonCImpl.tokenStoreProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 21: // com.fentatro.app.data.chat.entities.AppDatabase 
          // Created once from the application Context. Every DAO helper goes through this cached
          // database.
          return (T) AppModule_ProvideDatabaseFactory.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 22: // com.fentatro.app.data.media.UploadedMediaStore 
          return (T) new UploadedMediaStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideGsonProvider.get());

          case 23: // com.fentatro.app.data.media.HiddenMediaStore 
          return (T) new HiddenMediaStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 24: // com.fentatro.app.data.media.MediaTrashStore 
          return (T) new MediaTrashStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideGsonProvider.get());

          case 25: // com.fentatro.app.data.chat.ChatRepository 
          // Receives the same uploaded, hidden and trash media store instances as MediaRepository,
          // so both share those three stores.
          return (T) new ChatRepository(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.chatSseClientProvider.get(), singletonCImpl.chatDao(), singletonCImpl.provideGsonProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.uploadedMediaStoreProvider.get(), singletonCImpl.hiddenMediaStoreProvider.get(), singletonCImpl.mediaTrashStoreProvider.get());

          case 26: // com.fentatro.app.data.api.ChatSseClient 
          return (T) new ChatSseClient(singletonCImpl.provideSseOkHttpProvider.get(), singletonCImpl.provideGsonProvider.get());

          case 27: // okhttp3.OkHttpClient 
          // Derived from the cached main client, so the SSE client is created only after the main
          // client exists.
          return (T) AppModule_ProvideSseOkHttpFactory.provideSseOkHttp(singletonCImpl.provideOkHttpProvider.get());

          case 28: // com.fentatro.app.push.PushRegistrationManager 
          // Resolves ApiService immediately, so the Retrofit chain is built along with it.
          return (T) new PushRegistrationManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 29: // com.fentatro.app.data.auth.AuthRepository 
          // Only TokenStore, OnboardingProgressStore and AuthEventBus are resolved now.
          // ApiService, PushRegistrationManager, LocalAccountDataCleaner, MemoryRepository and
          // ProfileAvatarRepository arrive as Providers and are built only when AuthRepository
          // calls get() on them, which keeps the large cleaner graph out of this construction
          // path.
          return (T) new AuthRepository(singletonCImpl.tokenStoreProvider.get(), singletonCImpl.onboardingProgressStoreProvider.get(), singletonCImpl.provideApiServiceProvider, singletonCImpl.authEventBusProvider.get(), singletonCImpl.pushRegistrationManagerProvider, singletonCImpl.localAccountDataCleanerProvider, singletonCImpl.memoryRepositoryProvider, singletonCImpl.profileAvatarRepositoryProvider);

          case 30: // com.fentatro.app.data.auth.OnboardingProgressStore 
          // Shares the TokenStore singleton. MainActivity injection resolves this store through
          // AuthRepository.
          return (T) new OnboardingProgressStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tokenStoreProvider.get());

          case 31: // com.fentatro.app.data.auth.LocalAccountDataCleaner 
          // ChatRepository is wrapped with DoubleCheck.lazy, so it is resolved only on the
          // cleaner's first Lazy.get() and reused afterwards. The image client arrives as a
          // Provider. Every other argument, including the main and weather clients and
          // BackendAgentRepository, is resolved when the cleaner is constructed.
          return (T) new LocalAccountDataCleaner(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideDatabaseProvider.get(), singletonCImpl.appPreferencesProvider.get(), DoubleCheck.lazy(singletonCImpl.chatRepositoryProvider), singletonCImpl.chatResponseProgressStoreProvider.get(), singletonCImpl.pendingChatAttachmentStoreProvider.get(), singletonCImpl.pendingLocalChatDocumentStoreProvider.get(), singletonCImpl.memoryRepositoryProvider.get(), singletonCImpl.backendAgentRepositoryProvider.get(), singletonCImpl.weatherRepositoryProvider.get(), singletonCImpl.healthConnectServiceProvider.get(), singletonCImpl.projectUriPermissionManagerProvider.get(), singletonCImpl.provideAccountScopedWorkCancellerProvider.get(), singletonCImpl.mediaTrashCleanupControllerProvider.get(), singletonCImpl.pushRegistrationManagerProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.accountDataMutationGateProvider.get(), singletonCImpl.provideOkHttpProvider.get(), singletonCImpl.provideImageOkHttpProvider, singletonCImpl.provideWeatherOkHttpProvider.get());

          case 32: // com.fentatro.app.data.chat.ChatResponseProgressStore 
          // Takes no arguments. The one cached instance is shared by the chat and session-list
          // view models and by LocalAccountDataCleaner.
          return (T) new ChatResponseProgressStore();

          case 33: // com.fentatro.app.data.chat.PendingChatAttachmentStore 
          return (T) new PendingChatAttachmentStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideGsonProvider.get());

          case 34: // com.fentatro.app.data.chat.PendingLocalChatDocumentStore 
          return (T) new PendingLocalChatDocumentStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideGsonProvider.get());

          case 35: // com.fentatro.app.data.memory.MemoryRepository 
          // Shares NetworkMonitor and the pending-deletion store with no other repository here.
          // Many view models and services receive this same instance.
          return (T) new MemoryRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.pendingMemoryFileDeletionStoreProvider.get(), singletonCImpl.networkMonitorProvider.get());

          case 36: // com.fentatro.app.data.memory.PendingMemoryFileDeletionStore 
          return (T) new PendingMemoryFileDeletionStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideGsonProvider.get());

          case 37: // com.fentatro.app.data.network.NetworkMonitor 
          return (T) new NetworkMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 38: // com.fentatro.app.data.agent.BackendAgentRepository 
          // The same instance serves AgentRepository (case 61) and LocalAccountDataCleaner.
          return (T) new BackendAgentRepository(singletonCImpl.hubRepositoryProvider.get());

          case 39: // com.fentatro.app.data.hub.HubRepository 
          return (T) new HubRepository(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get());

          case 40: // com.fentatro.app.data.weather.WeatherRepository 
          return (T) new WeatherRepository(singletonCImpl.provideWeatherOkHttpProvider.get(), singletonCImpl.provideGsonProvider.get());

          case 41: // okhttp3.OkHttpClient 
          // Takes no dependencies, so this client carries none of the token or authenticator
          // objects the other clients receive.
          return (T) AppModule_ProvideWeatherOkHttpFactory.provideWeatherOkHttp();

          case 42: // com.fentatro.app.data.projects.ProjectUriPermissionManager 
          return (T) new ProjectUriPermissionManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 43: // com.fentatro.app.domain.brief.AccountScopedWorkCanceller 
          // Built from the cached BriefSnapshotWorkController, so cancellation and scheduling go
          // through the same controller instance.
          return (T) AppModule_ProvideAccountScopedWorkCancellerFactory.provideAccountScopedWorkCanceller(singletonCImpl.briefSnapshotWorkControllerProvider.get());

          case 44: // com.fentatro.app.data.auth.AccountDataMutationGate 
          // Takes no arguments. The one cached instance is shared by ProfileRepository,
          // IntegrationSuggestionRepository, ProjectRepository and LocalAccountDataCleaner.
          return (T) new AccountDataMutationGate();

          case 45: // okhttp3.OkHttpClient 
          // Gets the same TokenStore and RefreshAuthenticator as the main client but is a separate
          // instance from its own factory method.
          return (T) AppModule_ProvideImageOkHttpFactory.provideImageOkHttp(singletonCImpl.tokenStoreProvider.get(), singletonCImpl.refreshAuthenticatorProvider.get());

          case 46: // com.fentatro.app.data.profile.ProfileAvatarRepository 
          // Resolves ProfileIdentityRepository, which in turn resolves ProfileRepository, so
          // building the avatar repository can open AppDatabase.
          return (T) new ProfileAvatarRepository(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.appPreferencesProvider.get(), singletonCImpl.profileAvatarStorageProvider.get(), singletonCImpl.profileIdentityRepositoryProvider.get());

          case 47: // com.fentatro.app.data.profile.ProfileAvatarStorage 
          return (T) new ProfileAvatarStorage(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 48: // com.fentatro.app.data.profile.ProfileIdentityRepository 
          // Shares the cached ProfileRepository with the avatar repository and the view models.
          return (T) new ProfileIdentityRepository(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.profileRepositoryProvider.get());

          case 49: // com.fentatro.app.data.profile.ProfileRepository 
          // Takes its DAO from the unscoped profileDao() helper, along with the shared Gson,
          // TokenStore and mutation gate.
          return (T) new ProfileRepository(singletonCImpl.profileDao(), singletonCImpl.provideGsonProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.accountDataMutationGateProvider.get());

          case 50: // com.fentatro.app.data.brief.BriefEngineService 
          // Opens ProfileDao through the helper separately from ProfileRepository, while also
          // receiving ProfileRepository itself.
          return (T) new BriefEngineService(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.memoryRepositoryProvider.get(), singletonCImpl.profileDao(), singletonCImpl.tokenStoreProvider.get());

          case 51: // com.fentatro.app.data.integrations.IntegrationSuggestionRepository 
          return (T) new IntegrationSuggestionRepository(singletonCImpl.profileDao(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.accountDataMutationGateProvider.get());

          case 52: // com.fentatro.app.data.loops.OpenLoopRepository 
          // Needs only its DAO, so the first request opens AppDatabase if it is not open yet.
          return (T) new OpenLoopRepository(singletonCImpl.openLoopDao());

          case 53: // com.fentatro.app.domain.health.HealthToolHandler 
          return (T) new HealthToolHandler(singletonCImpl.healthConnectServiceProvider.get());

          case 54: // com.fentatro.app.domain.reminders.RemindersToolHandler 
          // Built from the cached ReminderStore, which is built from CalendarRepository.
          return (T) new RemindersToolHandler(singletonCImpl.provideReminderStoreProvider.get());

          case 55: // com.fentatro.app.domain.reminders.ReminderStore 
          // Wraps the cached CalendarRepository, so reminders and calendar views share one
          // repository instance.
          return (T) AppModule_ProvideReminderStoreFactory.provideReminderStore(singletonCImpl.calendarRepositoryProvider.get());

          case 56: // com.fentatro.app.data.brief.ReportBadgeStore 
          return (T) new ReportBadgeStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 57: // com.fentatro.app.data.projects.ProjectRepository 
          // Shares the two pending chat stores and the URI permission manager with
          // LocalAccountDataCleaner and the chat view model.
          return (T) new ProjectRepository(singletonCImpl.projectDao(), singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.accountDataMutationGateProvider.get(), singletonCImpl.projectUriPermissionManagerProvider.get(), singletonCImpl.pendingChatAttachmentStoreProvider.get(), singletonCImpl.pendingLocalChatDocumentStoreProvider.get());

          case 58: // com.fentatro.app.data.learning.StudyRepository 
          return (T) new StudyRepository(singletonCImpl.studyDao(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.provideGsonProvider.get());

          case 59: // com.fentatro.app.data.chat.PendingChatRecoveryStore 
          return (T) new PendingChatRecoveryStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideGsonProvider.get());

          case 60: // com.fentatro.app.data.chat.PendingMediaGenerationStore 
          return (T) new PendingMediaGenerationStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideGsonProvider.get());

          case 61: // com.fentatro.app.data.agent.AgentRepository 
          return (T) AppModule_ProvideAgentRepositoryFactory.provideAgentRepository(singletonCImpl.backendAgentRepositoryProvider.get());

          case 62: // com.fentatro.app.data.currency.CurrencyRepository 
          // Uses the weather client, not the main authenticated client, for its HTTP work.
          return (T) new CurrencyRepository(singletonCImpl.provideWeatherOkHttpProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 63: // com.fentatro.app.data.news.NewsRepository 
          // Resolves InternetNewsRepository, which resolves NewsPreviewImageRepository, so this
          // one request can build three objects.
          return (T) new NewsRepository(singletonCImpl.provideApiServiceProvider.get(), singletonCImpl.provideAuthTokenStoreProvider.get(), singletonCImpl.internetNewsRepositoryProvider.get());

          case 64: // com.fentatro.app.data.news.InternetNewsRepository 
          return (T) new InternetNewsRepository(singletonCImpl.newsPreviewImageRepositoryProvider.get());

          case 65: // com.fentatro.app.data.news.NewsPreviewImageRepository 
          return (T) new NewsPreviewImageRepository();

          case 66: // com.fentatro.app.data.news.NewsArticleRepository 
          return (T) new NewsArticleRepository();

          case 67: // com.fentatro.app.data.features.FeatureAiRepository 
          // Resolves ChatRepository and MemoryRepository, so the first request can build the chat
          // and network chain.
          return (T) new FeatureAiRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.memoryRepositoryProvider.get(), singletonCImpl.tokenStoreProvider.get(), singletonCImpl.provideGsonProvider.get());

          case 68: // com.fentatro.app.data.chat.ChatDraftSummaryStore 
          return (T) new ChatDraftSummaryStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 69: // com.fentatro.app.data.dailyq.DailyQuestionService 
          // Takes its DAO from the unscoped helper, along with the cached profile and memory
          // repositories.
          return (T) new DailyQuestionService(singletonCImpl.dailyQuestionDao(), singletonCImpl.profileRepositoryProvider.get(), singletonCImpl.memoryRepositoryProvider.get());

          // Reached only for an id with no case, that is, outside 0 to 69. The AssertionError
          // carries the bad id.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
