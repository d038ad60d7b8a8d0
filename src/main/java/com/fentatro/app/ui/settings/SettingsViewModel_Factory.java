/*
 * Builds SettingsViewModel instances for Dagger from fifteen providers, one per constructor
 * argument. create wraps the providers in a new factory, and get resolves every provider at call
 * time and passes the results to newInstance, which calls the constructor. Nothing is cached here:
 * each get call asks every provider again and returns a new view model. Whether dependencies are
 * shared between view models therefore depends only on how each provider is scoped.
 */
package com.fentatro.app.ui.settings;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.AuthRepository;
import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.brief.BriefEngineService;
import com.fentatro.app.data.chat.ChatRepository;
import com.fentatro.app.data.dailyq.DailyQuestionService;
import com.fentatro.app.data.learning.StudyRepository;
import com.fentatro.app.data.loops.OpenLoopRepository;
import com.fentatro.app.data.mail.MailRepository;
import com.fentatro.app.data.prefs.AppPreferences;
import com.fentatro.app.data.profile.ProfileAvatarRepository;
import com.fentatro.app.data.profile.ProfileIdentityRepository;
import com.fentatro.app.data.profile.ProfileRepository;
import com.fentatro.app.data.weather.WeatherRepository;
import com.fentatro.app.domain.health.HealthConnectService;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Silences unchecked, raw-type and cast warnings, plus the Kotlin-internal access warnings, that
 * the provider wiring would otherwise raise in this class.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  // Each provider field is read only in get, and the fields follow the argument order of the
  // SettingsViewModel constructor.
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<MailRepository> mailRepositoryProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<BriefEngineService> briefEngineProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<OpenLoopRepository> openLoopRepositoryProvider;

  private final Provider<DailyQuestionService> dailyQuestionServiceProvider;

  private final Provider<HealthConnectService> healthConnectServiceProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<ProfileIdentityRepository> profileIdentityRepositoryProvider;

  private final Provider<WeatherRepository> weatherRepositoryProvider;

  private final Provider<ProfileAvatarRepository> profileAvatarRepositoryProvider;

  private final Provider<StudyRepository> studyRepositoryProvider;

  // The constructor is private, so create is the only way to build the factory. It stores the
  // providers without calling get on any of them, so no dependency is built until get runs.
  private SettingsViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<ChatRepository> chatRepositoryProvider,
      Provider<MailRepository> mailRepositoryProvider, Provider<ApiService> apiProvider,
      Provider<BriefEngineService> briefEngineProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<OpenLoopRepository> openLoopRepositoryProvider,
      Provider<DailyQuestionService> dailyQuestionServiceProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<ProfileIdentityRepository> profileIdentityRepositoryProvider,
      Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<ProfileAvatarRepository> profileAvatarRepositoryProvider,
      Provider<StudyRepository> studyRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.mailRepositoryProvider = mailRepositoryProvider;
    this.apiProvider = apiProvider;
    this.briefEngineProvider = briefEngineProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.openLoopRepositoryProvider = openLoopRepositoryProvider;
    this.dailyQuestionServiceProvider = dailyQuestionServiceProvider;
    this.healthConnectServiceProvider = healthConnectServiceProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.profileIdentityRepositoryProvider = profileIdentityRepositoryProvider;
    this.weatherRepositoryProvider = weatherRepositoryProvider;
    this.profileAvatarRepositoryProvider = profileAvatarRepositoryProvider;
    this.studyRepositoryProvider = studyRepositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    return newInstance(authRepositoryProvider.get(), tokenStoreProvider.get(), chatRepositoryProvider.get(), mailRepositoryProvider.get(), apiProvider.get(), briefEngineProvider.get(), appPreferencesProvider.get(), openLoopRepositoryProvider.get(), dailyQuestionServiceProvider.get(), healthConnectServiceProvider.get(), profileRepositoryProvider.get(), profileIdentityRepositoryProvider.get(), weatherRepositoryProvider.get(), profileAvatarRepositoryProvider.get(), studyRepositoryProvider.get());
  }

  // Static entry point for the component. Each call returns a new factory that holds the given
  // providers unchanged.
  public static SettingsViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<MailRepository> mailRepositoryProvider, Provider<ApiService> apiProvider,
      Provider<BriefEngineService> briefEngineProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<OpenLoopRepository> openLoopRepositoryProvider,
      Provider<DailyQuestionService> dailyQuestionServiceProvider,
      Provider<HealthConnectService> healthConnectServiceProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<ProfileIdentityRepository> profileIdentityRepositoryProvider,
      Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<ProfileAvatarRepository> profileAvatarRepositoryProvider,
      Provider<StudyRepository> studyRepositoryProvider) {
    return new SettingsViewModel_Factory(authRepositoryProvider, tokenStoreProvider, chatRepositoryProvider, mailRepositoryProvider, apiProvider, briefEngineProvider, appPreferencesProvider, openLoopRepositoryProvider, dailyQuestionServiceProvider, healthConnectServiceProvider, profileRepositoryProvider, profileIdentityRepositoryProvider, weatherRepositoryProvider, profileAvatarRepositoryProvider, studyRepositoryProvider);
  }

  // Builds the view model straight from already-resolved dependencies and skips the providers. get
  // routes through here, so both paths reach the constructor by one call. Every parameter has a
  // different type, so an argument order that no longer matches the SettingsViewModel constructor
  // fails at compile time instead of passing the wrong object.
  public static SettingsViewModel newInstance(AuthRepository authRepository, TokenStore tokenStore,
      ChatRepository chatRepository, MailRepository mailRepository, ApiService api,
      BriefEngineService briefEngine, AppPreferences appPreferences,
      OpenLoopRepository openLoopRepository, DailyQuestionService dailyQuestionService,
      HealthConnectService healthConnectService, ProfileRepository profileRepository,
      ProfileIdentityRepository profileIdentityRepository, WeatherRepository weatherRepository,
      ProfileAvatarRepository profileAvatarRepository, StudyRepository studyRepository) {
    return new SettingsViewModel(authRepository, tokenStore, chatRepository, mailRepository, api, briefEngine, appPreferences, openLoopRepository, dailyQuestionService, healthConnectService, profileRepository, profileIdentityRepository, weatherRepository, profileAvatarRepository, studyRepository);
  }
}
